/*
 * Holds a set of layout values with a getter and setter for each and no calculations of its own.
 * The constructor sets the actual width and height, the image zoom, the zoom factor, the rotation,
 * the view's pixel size and the width-alignment flag. Density, scale and the left, top, right and
 * bottom edges start at zero and change only through their setters.
 */
package com.almetix.kinggridsign;

public class VectorInfo {
	private float density;
	private float vectorImageZoom;
	private float actWidth;
	private float actHeight;
	private float left;
	private float bottom;
	private float right;
	private float top;
	private float zoomFactor;
	private int rotate;
	private float scale;
	/**
	 * Defaults to true, but every construction overwrites it with the isPageAlign_WIDTH argument.
	 */
	private boolean pageAlignWidth = true;
	private int viewWidth;
	private int viewHeight;

	/**
	 * The vector_imagezoom argument is stored in vectorImageZoom, and the getVector_imagezoom and
	 * setVector_imagezoom pair reads and writes that same field.
	 */
	public VectorInfo(float actWidth, float actHeight,float vector_imagezoom,float zoomFactor, int rotate,int viewWidth,int viewHeight,boolean isPageAlign_WIDTH) {
		this.actWidth = actWidth;
		this.actHeight = actHeight;
		this.rotate = rotate;
		this.vectorImageZoom = vector_imagezoom;
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.zoomFactor = zoomFactor;
		this.pageAlignWidth  = isPageAlign_WIDTH;
	
		
	}
	public int getViewWidth() {
		return viewWidth;
	}
	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}
	/**
	 * Stays zero unless setDensity is called, because the constructor does not take a density.
	 */
	public float getDensity() {
		return density;
	}
	public void setDensity(float density) {
		this.density = density;
	}
	public float getVector_imagezoom() {
		return vectorImageZoom;
	}
	public void setVector_imagezoom(float vector_imagezoom) {
		this.vectorImageZoom = vector_imagezoom;
	}
	public float getActWidth() {
		return actWidth;
	}
	public void setActWidth(float actWidth) {
		this.actWidth = actWidth;
	}
	public float getLeft() {
		return left;
	}
	public void setLeft(float left) {
		this.left = left;
	}
	public float getBottom() {
		return bottom;
	}
	public void setBottom(float bottom) {
		this.bottom = bottom;
	}
	public float getRight() {
		return right;
	}
	public void setRight(float right) {
		this.right = right;
	}
	public float getTop() {
		return top;
	}
	public void setTop(float top) {
		this.top = top;
	}
	public float getZoomFactor() {
		return zoomFactor;
	}
	public void setZoomFactor(float zoomFactor) {
		this.zoomFactor = zoomFactor;
	}
	public int getRotate() {
		return rotate;
	}
	public void setRotate(int rotate) {
		this.rotate = rotate;
	}
	public float getActHeight() {
		return actHeight;
	}
	public void setActHeight(float actHeight) {
		this.actHeight = actHeight;
	}
	public int getViewHeight() {
		return viewHeight;
	}
	public void setViewHeight(int viewHeight) {
		this.viewHeight = viewHeight;
	}
	/**
	 * Like the four edges, this starts at zero and is changed only by its setter.
	 */
	public float getScale() {
		return scale;
	}
	public void setScale(float scale) {
		this.scale = scale;
	}
	public boolean isPageAlign_WIDTH() {
		return pageAlignWidth;
	}
	public void setPageAlign_WIDTH(boolean isPageAlign_WIDTH) {
		this.pageAlignWidth = isPageAlign_WIDTH;
	}
}
