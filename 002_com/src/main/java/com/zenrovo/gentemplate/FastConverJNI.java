/*
 * Declares the converter library's native entry points. They cover initialization and shutdown,
 * document conversion from template and data with optional font clipping, attachment setting,
 * building a template OFD from images, and queries for status text, version and machine identity.
 * Every method is native, so none of them can be called until the library is loaded.
 */
package com.zenrovo.gentemplate;

import com.zenrovo.gentemplate.model.AttachmentData;
import com.zenrovo.gentemplate.model.ImageTemplateInfo;
import com.zenrovo.gentemplate.model.MetaData;

import java.util.List;

/**
 * 本地转换库 yh_fastcover 的接口，由 FastConver 在加载库之后调用
 */
public class FastConverJNI {

	/**
	 * 以授权码和配置（XML）初始化转换器，返回状态码，小于0表示失败
	 */
	public native int initConverter(String key, String config);

	public native void finalizeConverter();

	public native byte[] convert(String taskId, byte[] templateOFDData, byte[] inData, List<MetaData> metaDataList,
			List<AttachmentData> attachmentDataList, long sealId);

	public native byte[] convertWithClipFont(String taskId, byte[] templateOFDData, byte[] inData, List<MetaData> metaDataList,
			List<AttachmentData> attachmentDataList, long sealId, List<String> clipFontNames, boolean isClipFont);

	public native String[] setAttachment(String taskId, byte[] templateOFDData, List<AttachmentData> attachmentDataList);

	public native byte[] convertImageToTemplateOFD(float docWidth, float docHeight, List<ImageTemplateInfo> tempInfoList, byte[] formData);

	public native String getErrMessage(int statusCode);

	public native String getLastError();

	public native String getVersion();

	public native String getMacAddr();

	public native String getCpuSerial();

	public native String getHDID();

	public native String getMainBoardSerial();

	public native String getMachineCode();
}
