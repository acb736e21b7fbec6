package com.brimera.MicroClassPhone.book.yuwen.model;

/**
 * A sentence button's position and size on its page (left, top, width, height) and the page
 * number it belongs to.
 */
public class CoordinateBox {
	private int page;
	private float left;
	private float top;
	private float width;
	private float height;
		
	public int getPage() {
		return page;
	}
	
	public void setPage(int page) {
		this.page = page;
	}

	public float getLeft() {
		return left;
	}
	
	public void setLeft(float left) {
		this.left = left;
	}
	
	public float getTop() {
		return top;
	}
	
	public void setTop(float top) {
		this.top = top;
	}
	
	public float getWidth() {
		return width;
	}
	
	public void setWidth(float width) {
		this.width = width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public void setHeight(float height) {
		this.height = height;
	}
}
