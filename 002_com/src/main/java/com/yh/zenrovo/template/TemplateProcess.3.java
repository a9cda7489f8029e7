package com.yh.zenrovo.template;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenrovo.gentemplate.model.ImageTemplateInfo;
import com.yh.zenrovo.config.TemplateConfig;
import com.yh.zenrovo.template.util.ContentBuilder;
import com.yh.zenrovo.template.util.OfdArchiveUtils;
import com.yh.zenrovo.template.util.SvgConverter;
import com.yh.zenrovo.template.util.TemplateUtil;
import com.yh.zenrovo.template.util.XmlUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.commons.lang3.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 模版处理
 */
@Component("templateProcess")
public class TemplateProcess {

	private static final List<String> SUPPORTED_FORMATS = Arrays.asList("doc,docx,wps,jpg,jpeg,png,bmp,gif,pdf,ofd".split(","));
	private static final List<String> ELE_TYPE_KEYS = Arrays.asList("EleType,copyHiddenEleNames".split(","));
	private static final List<String> COLOR_ATTR_NAMES = Arrays.asList("BackgroundColor,Color,FillColor,ButtonCheckColor,ButtonColor".split(","));

	private static final String contentKey = "Content";
	private static final String FORM_MULTI_MEDIA_NAME = "FormMultiMediaName";
	private static Map<String, String> TEMPLATE_CACHE = new HashMap<>();
	private static String dataDir = TemplateUtil.BASE_DIR + "/data";
	private static final String FORM_JSON_PATH = "Doc_0/form.json";
	public static final Object LOCK = new Object();

	@Autowired
	private TemplateFileHandler templateFileHandler;
	@Autowired
	private TemplateConfig templateConfig;

	private byte[] applyBackgrounds(JSONArray jsonArray, byte[] data) throws Exception {
		List<ImageTemplateInfo> imageInfos = new ArrayList<ImageTemplateInfo>();
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject page = jsonArray.getJSONObject(i);
			JSONObject base = page.getJSONObject("base");
			String boundary = base.getString("Boundary");
			String backgroundImage = base.getString("BackgroundImage");
			String backgroundImageSize = base.getString("BackgroundImageSize");
			String backgroundColor = null == base.getString("BackgroundColor") || "".equalsIgnoreCase(base.getString("BackgroundColor").trim()) ? null : TemplateUtil.convertColor(base.getString("BackgroundColor"));
			// Alpha defaults to 255 when missing and must be an integer string, or parseInt
			// throws.
			String alpha = null == base.getString("Alpha") ? "255" : base.getString("Alpha");
			ImageTemplateInfo imageInfo = new ImageTemplateInfo();
			// Boundary is a space-separated list of at least four numbers, and its third and
			// fourth values become the image X and Y.
			imageInfo.setX(Float.parseFloat(boundary.split(" ")[2]));
			imageInfo.setY(Float.parseFloat(boundary.split(" ")[3]));
			imageInfo.setKeepAspect(true);
			imageInfo.setPageRange(backgroundImageSize);
			// A background color takes precedence, and any background image on the same page is
			// ignored.
			if (null != backgroundColor) {
				imageInfo.setPath(backgroundColor);
			} else if (null != backgroundImage && !"".equals(backgroundImage)) {
				// Everything after "64," is decoded as the image data and everything before it is
				// kept as the header used to pick the extension.
				String imageData = backgroundImage.substring(backgroundImage.indexOf("64,") + 3);
				String base64Header = backgroundImage.substring(0, backgroundImage.indexOf("64,") + 3);
				// The subtype sits between the 11-character "data:image/" prefix and the first
				// ';'.
				String extension = backgroundImage.substring(11, backgroundImage.indexOf(";"));
				imageInfo.setImageData(Base64.getDecoder().decode(imageData));
				if (base64Header.contains("svg")) {
					extension = "png";
					imageInfo.setImageData(SvgConverter.toPng(Base64.getDecoder().decode(imageData)));
				} else if (base64Header.startsWith("data:image")) {
					extension = "jpg";
				}
				imageInfo.setImageName(extension);
			}
			imageInfo.setOpacity(Integer.parseInt(alpha));
			imageInfos.add(imageInfo);
		}
		return buildDocument(imageInfos, data);
	}

	/**
	 * 根据页面列表，往文档里面填充页模版
	 *
	 *
	 * @param zipBytes 包含模版的压缩包
	 * @param pageDatas 页面的数据列表，每个页面里面包含一些页面信息如：背景、边界、单元部分等信息
	 * @param filesMap 需要替换的文件列表，最终会将文件名和文件内容组成的map作为替换的文件
	 */
	private void fillPageTemplates(byte[] zipBytes, List<JSONObject> pageDatas, Map<String, byte[]> filesMap) throws Exception {
		byte[] docBytes = OfdArchiveUtils.readEntry(zipBytes, "Doc_0/Document.xml");
		byte[] docbt2 = OfdArchiveUtils.readEntry(zipBytes, "Doc_0/DocumentRes.xml");
		Document document = XmlUtil.parseXml(new String(docBytes, StandardCharsets.UTF_8));
		// id，因为背景的存在，导致增加元素，所有的id必须通过这种方式来获取，以保证每次的id都是最新的
		AtomicInteger id = new AtomicInteger(Integer.parseInt(document.getRootElement().element("CommonData").element("MaxUnitID").getText()));
		// 模版页面列表
		List<Element> temPageIds = document.getRootElement().element("Pages").elements("Page");
		// Nothing is changed when the document has no pages or when fewer page entries are
		// supplied than template pages exist, since each existing template page must be matched by
		// index.
		if (null == temPageIds || pageDatas.size() < temPageIds.size()) {
			return;
		}
		List<Element> pageIds = new ArrayList<>();
		// 模版页面数量,这里也代表着Template的引用ID
		int pageCount = temPageIds.size();
		for (int i = 0; i < pageDatas.size(); i++) {
			JSONObject pageData = pageDatas.get(i);
			String templatePageId = pageData.getString("TemplatePageId");
			if (null != templatePageId && !"".equals(templatePageId.trim())) {
				// A TemplatePageId reuses an existing page by zero-based index, so "0" selects the
				// first page; a value outside the list throws.
				Element templatePage = temPageIds.get(Integer.parseInt(templatePageId));
				pageIds.add(templatePage);
			} else {
				// 获取这一页数据
				String backgroundImage = pageData.getString("BackgroundImage");
				String backgroundColor = pageData.getString("BackgroundColor");
				String backgroundImageSize = pageData.getString("BackgroundImageSize");
				String boundary = pageData.getString("Boundary");
				String alpha = pageData.getString("Alpha");
				String tempContentPath = "Templates/Template_" + pageCount + "/Content.xml";
				// 模版
				String tempContent = ContentBuilder.buildContent(id, boundary, true, null != backgroundImage && !"".equals(backgroundImage.trim()), null != backgroundColor && !"".equals(backgroundColor));
				int imgId = id.get();
				String pageContentPath = "Pages/Page_" + pageCount + "/Content.xml";
				// Page json数据创建一个空的页面
				String pageContent = ContentBuilder.buildContent(id, boundary, false, false, false);
				// The page content has just taken its IDs, so the latest value becomes the
				// TemplatePage ID, and the Page element then takes the next ID.
				int templateId = id.get();
				// 模版标签
				Element templatePage = XmlUtil.createElement("TemplatePage", true)
						.addAttribute("ID", "" + templateId);
				templatePage.addAttribute("BaseLoc", tempContentPath);
				// 页面标签
				Element pageElement = XmlUtil.createElement("Page", true)
						.addAttribute("ID", "" + id.incrementAndGet());
				pageElement.addAttribute("BaseLoc", pageContentPath);
				// 最终使用的页面的ID，与现有的页面进行关联
				document.getRootElement().element("CommonData").add(templatePage);
				pageIds.add(pageElement);
				// 有一张背景图，就要在DocumentRes中添加多媒体
				pageCount++;
				if (null != backgroundImage && !"".equals(backgroundImage.trim())) {
					// base64Start keeps everything up to and including the first comma of the data
					// URI, so removing it leaves only the base64 payload to decode.
					String base64Start = backgroundImage.substring(0, backgroundImage.indexOf(",") + 1);
					// A data URI starts with "data:image/", which is 11 characters, so the text
					// from there up to the first ';' is the image subtype, such as "png" in
					// "data:image/png;base64,".
					String postfix = backgroundImage.substring(11, backgroundImage.indexOf(";"));
					if (!base64Start.startsWith("data:image")) {
						postfix = "jpg";
					}
					String imgStr = ContentBuilder.buildImageRef(imgId).replace("png", postfix);
					// When the archive has no DocumentRes.xml, only a reference to it is added and
					// no MultiMedia entry is written for this image.
					if (null == docbt2) {
						document.getRootElement().element("CommonData").add(XmlUtil.createTextElement("DocumentRes", "DocumentRes.xml", true));
					} else {
						Document docRes = XmlUtil.parseXml(new String(docbt2, StandardCharsets.UTF_8));
						Element cache = (Element) XmlUtil.parseXml(imgStr).getRootElement().element("MultiMedias").clone();
						docRes.getRootElement().add(cache);
						filesMap.put("Doc_0/DocumentRes.xml", docRes.asXML().getBytes(StandardCharsets.UTF_8));
					}
					byte[] imgBytes = Base64.getDecoder().decode(backgroundImage.replace(base64Start, ""));
					// SVG backgrounds are converted to PNG bytes and stored with a .png name.
					if (base64Start.contains("svg")) {
						postfix = "png";
						imgBytes = SvgConverter.toPng(imgBytes);
					}
					tempContent = ContentBuilder.applyImage(id, tempContent, imgBytes, backgroundImageSize);
					tempContent.replace("png", postfix);
					filesMap.put("Doc_0/Res/Img_" + imgId + "." + postfix, imgBytes);
				}
				// 修改模版里面的透明度
				String tempContent_color = tempContent.replace("9528", null == alpha ? "255" : alpha);
				tempContent_color = tempContent_color.replace("9527", TemplateUtil.convertColor(backgroundColor));
				filesMap.put("Doc_0/" + tempContentPath, tempContent_color.getBytes(StandardCharsets.UTF_8));
				filesMap.put("Doc_0/" + pageContentPath, pageContent.getBytes(StandardCharsets.UTF_8));
			}
		}
		// 存储一下修改后的id
		document.getRootElement().element("CommonData").element("MaxUnitID").setText("" + id.get());
		// Pages are rebuilt in the order of pageDatas, so reused and newly generated pages are
		// mixed as the input lists them, and existing pages not referenced are dropped.
		document.getRootElement().element("Pages").clearContent();
		pageIds.forEach(document.getRootElement().element("Pages")::add);
		filesMap.put("Doc_0/Document.xml", document.asXML().getBytes(StandardCharsets.UTF_8));
	}

	public File findTemplateFile(String templateName) {
		// 既可能是加密的ofd模板，也可能是非加密的解压后的zip包,两者命名不同，但其实同一个模版标识
		String cacheKey_ = TemplateUtil.cacheKey(templateName);
		// Packaged templates use a separate cache key with "_data" appended and the .ofd file
		// name, so they are not confused with the unpacked zip form of the same template.
		if (templateConfig.getPackageData()) {
			// 为了与不加密的zip包类型进行区分，需要自定义模版名称
			cacheKey_ = TemplateUtil.cacheKey(templateName + "_data");
		}
		Object cacheObject = TemplateUtil.getFileCache().getIfPresent(cacheKey_);
        File file;
		if (null != cacheObject) {
			file = new File((String) cacheObject);
		} else {
			file = new File(templateFileHandler.getWorkDir() + "/" + templateName + "/" + templateName + (templateConfig.getPackageData() ? ".ofd" : "_Download.zip"));
		}
		// Null is returned when neither the cached path nor the default path points to an existing
		// regular file.
		if (file.exists() && file.isFile()) {
			return file;
		} else {
			return null;
		}
	}

	/**
	 * 把表单页面转化为模版文档与数据文档的页面节点
	 * <p>
	 * 每个页面的key有：
	 * <p>
	 * base，基础信息
	 * elements，子对象集合，Array类型
	 *
	 * @param jsonArray 页面数组
	 */
	private void buildPageElements(Document doc, Document res, JSONArray jsonArray, List<JSONObject> base) {
		for (int i = 0; i < jsonArray.size(); i++) {
			JSONObject page = jsonArray.getJSONObject(i);
			base.add(page.getJSONObject("base"));
			JSONArray elementArray = page.getJSONArray("elements");
			JSONObject exc = page.getJSONObject("base");

			if (null != elementArray) {
				if (elementArray.size() < 1) {
				}
			}
			// PageID is one-based, so the first page in the array gets 1 in both the template and
			// the data document.
			Element pageEle = XmlUtil.createElement("Page", true).addAttribute("PageID", "" + (i + 1));
			if (null != exc.getString("PageHeaderSpace")) {
				pageEle.addAttribute("PageHeaderSpace", exc.getString("PageHeaderSpace"));
			}
			if (null != exc.getString("PageFooterSpace")) {
				pageEle.addAttribute("PageFooterSpace", exc.getString("PageFooterSpace"));
			}
			doc.getRootElement().add(pageEle);
			Element pageEleRes = XmlUtil.createElement("Page", false).addAttribute("PageID", "" + (i + 1));
			res.getRootElement().add(pageEleRes);
			// Element IDs restart at 1 on every page and are shared with nested child controls on
			// that page.
			AtomicInteger eleId = new AtomicInteger(0);
			if (null != elementArray && elementArray.size() > 0) {
				for (int j = 0; j < elementArray.size(); j++) {
					Element ele = buildElement(elementArray.getJSONObject(j), true, eleId);
					Element eleRes = convertElement(ele);
					pageEle.add(ele);
					if (null != eleRes) {
						pageEleRes.add(eleRes);
					}
				}
			}
		}
	}

	/**
	 * 根据json构造控件
	 *
	 * @param jsonObject 控件数据，包含base、exc、elements
	 */
	private Element buildElement(JSONObject jsonObject, boolean page, AtomicInteger eleId) {
		JSONObject base = jsonObject.getJSONObject("base");
		JSONObject exc = jsonObject.getJSONObject("exc");
		JSONArray elementArray = jsonObject.getJSONArray("elements");
		String modelName = base.getString("EleType");
		String capital = exc.getString("Capital");

		// 处理金额特殊
		if ("TextBox".equals(modelName) && "true".equals(capital)) {
			modelName = "Money";
		} else if ("TableColumn".equalsIgnoreCase(modelName)) {
			modelName = "Column";
		} else if ("TextBox".equalsIgnoreCase(modelName) && "0".equalsIgnoreCase(base.getString("Alpha"))) {
			// 透明度为0，使用隐形框
			modelName = "HiddenBox";
		}
		Element element = XmlUtil.createElement(modelName, true);
		// 对可能是组合控件的元素进行处理
		if (null != elementArray && elementArray.size() > 0) {
			for (int k = 0; k < elementArray.size(); k++) {
				element.add(buildElement(elementArray.getJSONObject(k), false, eleId));
			}
			copyAttributes(element, exc, false);
			element.addAttribute("Name", "/Template/Page/" + base.getString("Name"));
			if (StringUtils.isNotBlank(base.getString("ViewName"))) {
				element.addAttribute("ViewName", base.getString("ViewName"));
			}
			// 补充一些特殊的属性
			if (StringUtils.isNotBlank(exc.getString("SrcDataColumnEleName"))) {
				element.addAttribute("SrcDataColumnEleName", "/Template/Page/" + exc.getString("SrcDataColumnEleName"));
			}
			// 处理FormMultiMediaName
			if (StringUtils.isNotBlank(exc.getString(FORM_MULTI_MEDIA_NAME))) {
				element.addAttribute("FormMultiMediaName", "/Template/Page/" + exc.getString(FORM_MULTI_MEDIA_NAME));
			}

			element.addAttribute("Boundary", base.getString("Boundary"));
		} else {
			// 复制基础属性，再复制扩展属性
			copyAttributes(element, base, page);
			// 隐形框的属性创建
			if (!"HiddenBox".equalsIgnoreCase(modelName)) {
				copyAttributes(element, exc, page);
				if ("BarCode".equalsIgnoreCase(modelName) && null != exc.getString("BackgroundColor")) {
					element.addAttribute("BackgroundColor", exc.getString("BackgroundColor"));
				}
			} else {
				element.addAttribute("Name", base.getString("Name").trim());
			}
			// 处理一下PageNumber的Name属性
			if ("PageNumber".equalsIgnoreCase(element.getName())) {
				if (null != element.attribute("TagName")) {
					element.remove(element.attribute("TagName"));
				}
				element.addAttribute("Name", element.attributeValue("NumType"));
			}
		}
		if ("TextBox".equalsIgnoreCase(modelName)) {
		}
		// The ID is assigned after the children, so a group's ID is higher than the IDs of all its
		// children.
		element.addAttribute("ID", "" + eleId.incrementAndGet());
		return element;
	}

	/**
	 * 这是表单解析的元素转成blv的方式
	 *
	 * @param element 模版中的控件元素
	 */
	private Element convertElement(Element element) {
		String name = element.getName();
		String tagName = element.attributeValue("Name").replace("/Template/Page/", "");
		initDefaultValues();
		String res = TEMPLATE_CACHE.get(name);
		// A Column becomes a container whose Items hold the converted children, while Columns
		// bound to another column through SrcDataColumnEleName produce no data node.
		if ("Column".equalsIgnoreCase(name)) {
			// 带有SrcDataColumnEleName属性的分组不生成数据节点
			if (StringUtils.isNotBlank(element.attributeValue("SrcDataColumnEleName"))) {
				return null;
			} else {
				Element element1 = XmlUtil.createElement(tagName, false);
				Element items = XmlUtil.createElement("Items", false);
				// 添加一些viewName的属性
				Attribute viewNameAttr = element.attribute("ViewName");
				if (null != viewNameAttr) {
					element1.addComment(viewNameAttr.getValue());
					element.remove(viewNameAttr);
				}
				if (StringUtils.isNotBlank(element.attributeValue("ColumnDividerEleName"))) {
					items.addAttribute("Separator", "true");
				}
				element1.add(items);
				for (Element element2 : (List<Element>) element.elements()) {
					Element ele = convertElement(element2);
					if (null != ele) {
						items.add(ele);
					}
				}
				return element1;
			}
		}
		// 没有预设内容时使用空字符串
		if (null == res) {
			res = "";
		}
		Element element1;
		// 如果是加载为“表单结构”类型，则需要在表单元素名称e节点的name属性存储更名前的名称
		if (templateConfig.getEnableDataTag()) {
			element1 = XmlUtil.createTextElement("Data", res, false);
			element1.addAttribute("Name", tagName);
		} else {
			element1 = XmlUtil.createTextElement(tagName, res, false);
		}
		if ("MultiMedia".equalsIgnoreCase(name)) {
			element1.add(XmlUtil.createElement("Thumbnail", false).addText("可选：多媒体缩略图base64字符串数据"));
		}
		// 添加一些viewName的属性
		Attribute viewNameAttr = element.attribute("ViewName");
		if (null != viewNameAttr) {
			element1.addComment(viewNameAttr.getValue());
			element.remove(viewNameAttr);
		}
		return element1;
	}

	/**
	 * 拷贝属性到XML属性里面
	 *
	 * @param element 元素
	 * @param jsonObject 原始数据
	 * @param page 是否是页面生成，包含PAGEID跟ID
	 */
	private void copyAttributes(Element element, JSONObject jsonObject, boolean page) {
		Iterator<String> iterator = jsonObject.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = null == jsonObject.getString(key) ? null : jsonObject.getString(key).trim();
			// 特殊的属性直接跳过处理，blv不需要
			if (ELE_TYPE_KEYS.contains(key) || null == value || "".equals(value)) {
				continue;
			}
			// 颜色值转换
			if (COLOR_ATTR_NAMES.contains(key)) {
				value = TemplateUtil.convertColor(value).trim();

			}
            // 页面级控件或计算控件的Name，以及引用其他控件名称的属性，需要加上完整路径
			else if ((("Name".equalsIgnoreCase(key) && (page || "Cal".equals(element.getName())))
					// HiddenEleNames转化为/Template/Page/xxx的逗号拼接形式
					|| "HeaderEleName".equalsIgnoreCase(key) || "HiddenEleNames".equalsIgnoreCase(key) || FORM_MULTI_MEDIA_NAME.equalsIgnoreCase(key))) {
				// Cal names and HiddenEleNames are treated as comma lists, so "a, b" becomes
				// "/Template/Page/a,/Template/Page/b"; other name keys get a single prefix.
				if (!"Cal".equals(element.getName()) && !"HiddenEleNames".equalsIgnoreCase(key)) {
					value = "/Template/Page/" + value;
				} else {
					String temp = "";
					for (String s : value.split(",")) {
						temp += ",/Template/Page/" + s.trim();
					}
					value = temp.substring(1);
				}
				// 字号换算
			} else if ("FontSize".equals(key)) {
				// Font size is converted through TemplateUtil.convertUnit with 72 as the base.
				value = "" + TemplateUtil.convertUnit(72d, Double.parseDouble(value));
			}
            else if (contentKey.equals(key)) {
				element.addText(value);
				continue;
			}
			// 处理EqualHeightEleName这个属性的值，前台存储的时候是数组类型的值
			else if ("EqualHeightEleName".equalsIgnoreCase(key)) {
				JSONArray jsonArray = JSONArray.parseArray(value);
				StringBuilder temp = new StringBuilder();
				for (Object j : jsonArray) {
					temp.append(",/Template/Page/").append(j.toString());
				}
				// An empty array produces no attribute at all.
				if (temp.length() < 1) {
					continue;
				}
				value = temp.substring(1);
			}
			// 处理复选框跟单选按钮
			else if ("Options".equalsIgnoreCase(key)) {
				// 这里要拆成子元素的方案
				JSONArray array = JSONArray.parseArray(value);
				// Options need Color, Font and FontSize on the same object, because each Option
				// child copies them; a missing FontSize makes parseDouble throw.
				String color = TemplateUtil.convertColor(jsonObject.getString("Color")).trim();
				String font = jsonObject.getString("Font");
				String fontSize = "" + TemplateUtil.convertUnit(72d, Double.parseDouble(jsonObject.getString("FontSize")));
				for (int i = 0; i < array.size(); i++) {
					JSONObject ops = array.getJSONObject(i);
					Element option = XmlUtil.createElement("Option", true);
					option.addAttribute("Key", ops.getString("Key"))
							.addAttribute("Value", ops.getString("Value"))
							.addAttribute("Color", color)
							.addAttribute("Font", font)
							.addAttribute("FontSize", fontSize).addAttribute("Boundary", ops.getString("Boundary"));
					element.add(option);
				}
				continue;
			}
			element.addAttribute(key, value);
		}

	}

}
