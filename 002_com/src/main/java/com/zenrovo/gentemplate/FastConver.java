/*
 * Wraps the native converter object used to write data into OFD template files. Each constructor
 * first loads a fixed set of native libraries from the libs folder under the working directory,
 * once per JVM. After that, initFastConver reads the XML config. On Windows it also puts the fonts
 * folder path into that config, then passes the result to the native initConverter. The convert
 * and attachment calls, plus the diagnostic getters, hand their arguments straight to the JNI
 * object, and finalizeConverter releases the native converter.
 */
package com.zenrovo.gentemplate;

import com.zenrovo.gentemplate.model.AttachmentData;
import com.zenrovo.gentemplate.model.ImageTemplateInfo;
import com.zenrovo.gentemplate.model.MetaData;
import com.yh.zenrovo.template.util.TemplateUtil;

import java.io.File;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * fast convert the data to template
 */
public class FastConver {
	/**
	 * Each instance has its own JNI wrapper, and every public operation goes through it.
	 */
	FastConverJNI convertJni = new FastConverJNI();
    /**
     * Static, so all instances share it: once the first constructor has run loadLibs, later
     * constructors skip loading even when given a different userDir.
     */
    static Boolean isLoadDll = false;
    private String userDir;
	public FastConver() {
		this.userDir = TemplateUtil.workDir;
		loadLibs(TemplateUtil.workDir+"/libs/");
	}
	public FastConver(String userDir) {
		// A null userDir falls back to TemplateUtil.workDir, so fonts and libs are then looked up
		// under the shared work directory.
		if(userDir==null)
			userDir = TemplateUtil.workDir;
		this.userDir = userDir;
		loadLibs(userDir+"/libs/");
	}
    private void loadLibs(String basePath){
		if(!isLoadDll) {
				// Files are loaded in this order, with yh_fastcover last.
				String[] libs =  {"zlib","icuuc","icui18n", "v8_libbase","v8_libplatform", "v8","yh_fastcover"};
				for(String lib: libs) {
					// For example, on Linux a basePath of "/opt/app/libs/" plus "zlib" gives
					// "/opt/app/libs/zlib.so".
					String libPath = basePath + lib + (isWindows()?".dll":".so");
					// 转换库的文件名带有平台和位数后缀
					if("yh_fastcover".equalsIgnoreCase(lib)) {
						// The converter library's name also carries platform and bitness, e.g.
						// "yh_fastcover_AMD_64.so" on 64-bit Linux when os.arch is "amd64".
						libPath= basePath + getLibraryName(lib);
					}
					// A missing file is only reported on stderr, and the loop goes on to the next
					// library.
					if(new File(libPath).exists())
						System.load(new File(libPath).getAbsolutePath());
					else
						System.err.println("缺少文件:" + libPath);
				}
				// Set even if some files were missing, so a later constructor will not try again.
				isLoadDll = true;
		}
    }
    /** 
     * 初始化转换器
     * @param configData 配置信息 
     * @return 转换器返回的状态码，小于0表示失败
     */
    public int initFastConver(String key,byte[] configData) {
    	// parseText returns null on bad UTF-8 or bad XML, which is returned as a failure.
    	Document doc = this.parseText(configData);
    	if (doc == null)
    		return -1;
		if(isWindows()) {
			Element root =  doc.getRootElement();
			Element fontsElm = root.element("Fonts");
			// If the config has no Fonts element under the root, one is added so the path can be
			// attached.
			if(fontsElm == null)
				fontsElm = root.addElement("Fonts");
			// Both constructors set userDir, falling back to the work directory.
			String fontpath = userDir+"/config/fonts";
			// A missing fonts folder fails with -1 before the native converter is ever called.
			if (!new File(fontpath).exists()) {
				System.err.println("fonts 目录不存在");
				return -1;
			}
			// dom4j's addAttribute replaces any ConfigPath already in the config with the local
			// fonts folder.
			fontsElm.addAttribute("ConfigPath", fontpath);
		}
		String xml = doc.asXML();
		// The edited document is serialized back to text, and a negative native status is logged
		// along with its message.
		int result = convertJni.initConverter(key, xml);
		if (result<0)
			System.err.println("init converter error:" + getErrMessage(result)+",code:" + result);
		return result;
    }    

	/**
	 * Returns "" for null or empty input, and also if UTF-8 decoding throws.
	 */
	private static String byteToString(byte[] byteToWord){ 
        if(null == byteToWord || byteToWord.length == 0){
            return "";  
        }
        String str = "";
        try {
        	str = new String(byteToWord,"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
        return str;  
    }  
    /**
     * 释放转换器
     */
 	public void finalizeConverter() {
 		convertJni.finalizeConverter();
 	}    
     
    /**
     * 数据涂写到模版文件
     * @return 追加数据后的ofd
     */
    public byte[] convert(String taskId,byte[] templateOFDData, byte[] inData, List<MetaData> metaDataList,List<AttachmentData> attachmentDataList,long sealId) {
    	return convertJni.convert(taskId, templateOFDData, inData,metaDataList,attachmentDataList,sealId);
    }
    
	public byte[] convertWithClipFont(String taskId,byte[] templateOFDData, byte[] inData, List<MetaData> metaDataList,
			List<AttachmentData> attachmentDataList,long sealId,List<String> clipFontNames,boolean isClipFont) {
		return convertJni.convertWithClipFont(taskId, templateOFDData, inData,metaDataList,attachmentDataList,sealId,clipFontNames,isClipFont);
	}
    
    /**
     * 设置模版的附件
     * @param templateOFDData 需要追加信息的模版OFD文件流
     * @param attachmentDataList 要放入的附件信息或图片信息
     */
	public String[] setAttachment(String taskId,byte[] templateOFDData,List<AttachmentData> attachmentDataList) {
		return convertJni.setAttachment(taskId,templateOFDData,attachmentDataList);
	}    
	
    /**
     * 将图片加入到模版中。
     * 
     * @param docWidth  模版宽
	 * @param docHeight  模板高
	 * @param tempInfoList  模版图片信息
     */
	public byte[] convertImageToTemplateOFD(float docWidth,float docHeight,List<ImageTemplateInfo> tempInfoList,byte[] formData) {
		return convertJni.convertImageToTemplateOFD( docWidth, docHeight, tempInfoList, formData);
	}
    
    /**
     * 根据状态码取得错误信息
     */
    public String getErrMessage(int statusCode) {
    	return convertJni.getErrMessage(statusCode);
    }
    
    /**
     * 取得最后一次错误
     */
    public String getLastError() {
    	return convertJni.getLastError();
    }

    public String getVersion() {
    	return convertJni.getVersion();
    }

    public String getMacAddr() {
    	return convertJni.getMacAddr();
    }

    public String getCpuSerial() {
    	return convertJni.getCpuSerial();
    }

    public String getHDID() {
    	return convertJni.getHDID();
    }

    public String getMainBoardSerial() {
    	return convertJni.getMainBoardSerial();
    }

    public String getMachineCode() {
    	return convertJni.getMachineCode();
    }
    /**
     * Substring match on os.name, case-insensitive, so any name containing "windows" counts.
     */
    private boolean isWindows(){
        return System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;
    }
    private boolean is64bit() {
    	// Any os.arch containing "64" counts as 64-bit, e.g. "amd64", "x86_64", "aarch64";
    	// anything else gets the _32 suffix.
    	return System.getProperty("os.arch").toLowerCase().contains("64");
    }    
    private boolean isAMD() {
    	return System.getProperty("os.arch").toLowerCase().indexOf("amd") >=0;
    }    
    private boolean isARM() {
    	return System.getProperty("os.arch").toLowerCase().indexOf("arm") >=0;
    }    
    private boolean isAArch() {
    	return System.getProperty("os.arch").toLowerCase().indexOf("aarch") >=0;
    }   
     
    private boolean isMips() {
    	return System.getProperty("os.arch").toLowerCase().indexOf("mips") >=0;
    }     
    private boolean isX86() {
    	return System.getProperty("os.arch").toLowerCase().indexOf("x86") >=0;
    }    
    /**
     * Builds the name in three steps: a platform tag, then _64 or _32, then .dll or .so.
     */
    private String getLibraryName(String lib)	{
    	String LIB_FMT = ".dll";
    	String LIB_FMT_LINUX = ".so";
    	String LIB_FMT_64_32 = "";
    	String LIB_FMT_64 = "_64";
    	String LIB_FMT_32 = "_32";
    	
    	String LIB_FMT_PLAT_AMD = "_AMD";
    	String LIB_FMT_PLAT_X86 = "_X86";
    	String LIB_FMT_PLAT_ARM = "_ARM";
    	String LIB_FMT_PLAT_ARRACH = "_ARRACH";
    	String LIB_FMT_PLAT_MIPS = "_MIPS";
    	
    	// The first matching arch wins, so "x86_64" (no "amd") becomes yh_fastcover_X86_64, and
    	// "aarch64" becomes yh_fastcover_ARRACH_64. An arch matching none, such as "ppc64le", gets
    	// no tag: yh_fastcover_64.so.
    	if( isAMD()) {
    		lib = lib + LIB_FMT_PLAT_AMD;
    	} else if(isX86()) {
    		lib = lib + LIB_FMT_PLAT_X86;
    	}
    	else if( isARM()) {
    		lib = lib + LIB_FMT_PLAT_ARM;
    	}
    	else if( isAArch()) {
    		lib = lib + LIB_FMT_PLAT_ARRACH;
    	}
    	else if( isMips()) {
    		lib = lib + LIB_FMT_PLAT_MIPS;
    	}
    	
    	if( is64bit()) {
        	LIB_FMT_64_32 = LIB_FMT_64;
        } else {
        	LIB_FMT_64_32 = LIB_FMT_32;
        }    	
    	lib = lib + LIB_FMT_64_32;
    	
    	if( isWindows()) { 
    		lib = lib +LIB_FMT;
        } else {// for others             
        	lib =lib+ LIB_FMT_LINUX;    		
        }
        return lib;     	
    }
    
	/**
	 * Decodes the bytes as UTF-8 and parses them with external entities and external DTD loading
	 * switched off. Decode and parse errors are printed and turned into a null return.
	 */
	public Document parseText(byte[] data) {
		try {
			String xmlString = new String(data, "UTF-8"); // 将 byte 转 String
			SAXReader reader = new SAXReader();
			// 不解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = reader.read(new StringReader(xmlString));
			// When the input declares no encoding, UTF-8 is recorded on the document.
			if (document.getXMLEncoding() == null)
				document.setXMLEncoding("UTF-8");
			return document;
		} catch (UnsupportedEncodingException | DocumentException | SAXException e) {
			e.printStackTrace();
		}
		return null;
	}
}
