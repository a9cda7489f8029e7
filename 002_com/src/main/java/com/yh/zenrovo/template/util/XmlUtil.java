/*
 * Wraps dom4j to build, parse and serialize the OFD XML. Elements are created either in the ofd
 * namespace or with no namespace. Parsing turns off external entities and external DTD loading,
 * and output goes to a string with the chosen encoding and layout. prepareElements strips comment
 * nodes from an element tree before it is packaged.
 */
package com.yh.zenrovo.template.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Comment;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.SAXException;

/**
 * XML 工具（ofd 命名空间的元素、安全解析、输出）
 */
public class XmlUtil {

    /**
     * Binds the ofd prefix to the same URI that ContentBuilder writes into its XML strings.
     */
    public static final Namespace OFD_NAMESPACE = Namespace.get("ofd", "http://www.ofdspec.org/2016");

    /**
     * 解析 XML 文本，不加载外部实体和外部DTD
     */
    public static Document parse(String xml) throws DocumentException {
        // A fresh reader per call; the features must be set before read is called.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
            // If the parser rejects any of these features the parse is aborted instead of going
            // ahead with the feature left on.
            throw new DocumentException(e.getMessage(), e);
        }
        // Reading from a String means the encoding declared in the text does not affect decoding.
        return reader.read(new StringReader(xml));
    }

    /**
     * @param ofdNamespace true 时元素在 ofd 命名空间中
     */
    public static Element createElement(String name, boolean ofdNamespace) {
        return ofdNamespace ? DocumentHelper.createElement(QName.get(name, OFD_NAMESPACE)) : DocumentHelper.createElement(name);
    }

    public static Element createTextElement(String name, String text, boolean ofdNamespace) {
        Element element = createElement(name, ofdNamespace);
        element.setText(text);
        return element;
    }

    /**
     * 根元素在 ofd 命名空间中的文档（form.xml）
     */
    public static Document createDocument(String rootName) {
        return DocumentHelper.createDocument(createElement(rootName, true));
    }

    /**
     * 根元素不带命名空间的文档（data.xml）
     */
    public static Document createTemplateDocument(String rootName) {
        return DocumentHelper.createDocument(createElement(rootName, false));
    }

    /**
     * @param pretty              是否缩进换行
     * @param suppressDeclaration 是否省略 XML 声明
     */
    public static String toXmlString(Document document, String encoding, boolean pretty, boolean suppressDeclaration) throws IOException {
        // new OutputFormat writes compactly, without added indentation or newlines.
        OutputFormat format = pretty ? OutputFormat.createPrettyPrint() : new OutputFormat();
        format.setEncoding(encoding);
        format.setSuppressDeclaration(suppressDeclaration);
        StringWriter writer = new StringWriter();
        XMLWriter xmlWriter = new XMLWriter(writer, format);
        xmlWriter.write(document);
        // Closing flushes the XMLWriter, so the string is complete only after this.
        xmlWriter.close();
        return writer.toString();
    }

    /**
     * 去掉元素及其子元素中的注释（设计时的控件显示名），用于打包进模板的数据文件
     */
    public static void prepareElements(List<Element> elements) {
        for (Element element : elements) {
            List<Node> comments = new ArrayList<>();
            // Comments are collected first and removed after the scan, because removing while
            // indexing would shift positions and skip nodes.
            for (int i = 0; i < element.nodeCount(); i++) {
                if (element.node(i) instanceof Comment) {
                    comments.add(element.node(i));
                }
            }
            comments.forEach(element::remove);
            // Recurses into child elements only, so comments outside the given elements, such as
            // at document level, are kept.
            prepareElements(element.elements());
        }
    }
}
