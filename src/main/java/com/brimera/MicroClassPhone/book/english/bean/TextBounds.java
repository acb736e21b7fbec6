package com.brimera.MicroClassPhone.book.english.bean;

/**
 * Holds a rectangle's four edges as floats and a colour int. Nothing checks that left <= right or
 * top <= bottom.
 */
public class TextBounds {

	private float left;
	private float top;
	private float right;
	private float bottom;
	private int color;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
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
