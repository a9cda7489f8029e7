/*
 * Holds one attachment or image passed in lists to the convert and setAttachment calls. The
 * content can be given as a file path or as raw bytes, together with naming, type, scale and an
 * enabled flag.
 */
package com.zenrovo.gentemplate.model;

/**
 * 附件信息
 */
public class AttachmentData {
	private String name;
	private String title;
	private String type;
	private String suffix;
	private double scale;
	private boolean enabled;
	private String path;
	private byte[] content;
	       
	private String label;//标签
	private String remark;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public double getScale() {
		return scale;
	}

	public void setScale(double scale) {
		this.scale = scale;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * 文件路径
	 */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public byte[] getContent() {
		return content;
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	/**
	 * Returns the same enabled field as isEnabled; there is no separate active state.
	 */
	public boolean isActive() {
		return enabled;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
