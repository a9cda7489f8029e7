/*
 * Describes one image to place on a template page, as passed in the list given to
 * convertImageToTemplateOFD. An image comes either from bytes plus a name or from a file path,
 * with DPI, position, aspect, opacity and, where set, size, blend mode and page range. Field
 * initializers run before the constructor bodies, so the defaults below (96 DPI, opacity 255,
 * "Normal" blend, unlocked) hold unless a constructor or setter overrides them. Width and height
 * stay 0 unless set.
 */
package com.zenrovo.gentemplate.model;

/**
 * 模板图片信息
 */
public class ImageTemplateInfo {
	
	public ImageTemplateInfo() {
	}
	
	/**
	 * Bytes-and-name form; path, size and pageRange stay at their defaults.
	 */
	public ImageTemplateInfo(byte[] imageData, String imageName, int dpi, float x, float y, boolean keepAspect, int opacity)
	{
		this.imageData = imageData;
		this.imageName = imageName;
		this.dpi = dpi;
		this.x = x;
		this.y = y;
		this.keepAspect = keepAspect;
		this.opacity = opacity;
	}
	/**
	 * File-path form; imageData and imageName stay null.
	 */
	public ImageTemplateInfo(String path, int dpi, float x, float y, boolean keepAspect, int opacity)
	{
		this.dpi = dpi;
		this.x = x;
		this.y = y;
		this.keepAspect = keepAspect;
		this.opacity = opacity;
		this.path = path;
	}

	/**
	 * Only this constructor sets explicit width, height and blend mode, and it alone marks the
	 * size locked.
	 */
	public ImageTemplateInfo(byte[] imageData, String imageName, int dpi, float x, float y, boolean keepAspect, int opacity, float width, float height, String blendMode){

		this.imageData = imageData;
		this.imageName = imageName;
		this.dpi = dpi;
		this.x = x;
		this.y = y;
		this.keepAspect = keepAspect;
		this.opacity = opacity;
		this.width = width;
		this.height = height;
		this.blendMode = blendMode;
		locked=true;
	}

	private byte[] imageData;                   //图片数据
	private String imageName;                   //图片名称
	private int dpi = 96;                        //图片DPI
	private float x;                            //绘制位置 X 坐标
	private float y;                            //绘制位置 Y 坐标
	private boolean keepAspect = false;         //保持图片纵横比
	private int opacity = 255; 			//透明度 (0-255)

	private String path;                        //图片文件路径
	/**
	 * True only after the sized constructor or setLocked(true).
	 */
	private boolean locked = false;             //图片尺寸是否锁定
	private float width ;                       //图片宽度
	private float height ;                      //图片高度
	private String blendMode = "Normal";          //颜色混合模式
	private String pageRange;					   //页码范围

	public byte[] getImageData() {
		return imageData;
	}

	public void setImageData(byte[] imageData) {
		this.imageData = imageData;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public int getDpi() {
		return dpi;
	}

	public void setDpi(int dpi) {
		this.dpi = dpi;
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	public boolean isKeepAspect() {
		return keepAspect;
	}

	public void setKeepAspect(boolean keepAspect) {
		this.keepAspect = keepAspect;
	}

	public int getOpacity() {
		return opacity;
	}

	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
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

	public String getBlendMode() {
		return blendMode;
	}

	public void setBlendMode(String blendMode) {
		this.blendMode = blendMode;
	}

	public String getPageRange() {
		return pageRange;
	}

	public void setPageRange(String pageRange) {
		this.pageRange = pageRange;
	}
	
	
}
