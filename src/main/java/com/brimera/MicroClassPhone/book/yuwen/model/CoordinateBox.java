package com.brimera.MicroClassPhone.book.yuwen.model;

/**
 * A rectangle given by float left, top, right and bottom edges and tagged with an int index.
 * Nothing here checks that left <= right or top <= bottom.
 */
public class CoordinateBox {
	private int index;
	private float left;
	private float top;
	private float right;
	private float bottom;
		
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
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
	
	public float getRight() {
		return right;
	}
	
	public void setRight(float right) {
		this.right = right;
	}
	
	public float getBottom() {
		return bottom;
	}
	
	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
}
