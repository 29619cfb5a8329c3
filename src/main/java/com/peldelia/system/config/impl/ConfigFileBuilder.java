/*
 * Reads, edits and rewrites XML configuration through the DOM, chiefly the server's
 * log4j-deploy.xml in the configured config directory. A level change parses that file, sets the
 * value attribute of the first level element under each logger element, writes the tree back
 * through node2String and saveDocument, and then registers the file with LogFactory again. The
 * other helpers find elements by tag and optional attribute match, read attributes and text, and
 * create or append elements. The only shared state is the fixed set of accepted level names.
 */
package com.peldelia.system.config.impl;

import com.allavan.system.log.LogFactory;
import com.peldelia.ext.system.embedded.EmbeddedSystemCache;
import com.peldelia.ext.system.helper.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class ConfigFileBuilder {
	
	private static final Set<String> validLevels = new HashSet<String>();
	
	private static final String DEFAULT_ENCODING = "UTF-8";

	static {
		validLevels.add("DEBUG");
		validLevels.add("INFO");
		validLevels.add("WARN");
		validLevels.add("ERROR");
		validLevels.add("FATAL");
		validLevels.add("ALL");
		validLevels.add("OFF");
	}
	
	/**
	 * The level is upper-cased before it is checked, so warn becomes WARN while verbose is
	 * rejected with IllegalArgumentException, and a null level throws NullPointerException. The
	 * file is always rewritten as UTF-8 with a matching declaration.
	 */
	public static void updateServerLogLevel(String level) throws Exception{
		level = level.toUpperCase();
		if(!validLevels.contains(level)){
			throw new IllegalArgumentException(level + " is not valid debug level");
		}
		
		String logFilepath = EmbeddedSystemCache.getInstance().getConfigDir() + "/log4j-deploy.xml";
		if(!new File(logFilepath).exists()){
			throw new FileNotFoundException(logFilepath + " not found.");
		}
		
		Document doc = parsseDocument(logFilepath);
		// Matches come from every depth of the tree, and elements with other tags, such as a root
		// element, keep their level unchanged.
		List<Element> categories = findElements(doc.getDocumentElement(), "logger");
		for (Element elem : categories) {
			Element priority = findElement(elem, "level");
			if (priority != null) {
				priority.setAttribute("value", level);
			}
		}
		saveDocument(doc, logFilepath, DEFAULT_ENCODING);
		// Registration comes after the save, so it reads the file with the new level values
		// already in place.
		LogFactory.register(logFilepath);
	}
	
	/**
	 * Returns the first non-blank value attribute of a level element under a logger, trimmed and
	 * upper-cased. A blank value is kept but the loop goes on, so the values '  ' and then 'info'
	 * give INFO. With no logger, no level child or only blank values, the result is an empty
	 * string.
	 */
	public static String getServerLogLevel() throws Exception{
		String logFilepath = EmbeddedSystemCache.getInstance().getConfigDir() + "/log4j-deploy.xml";
		if(!new File(logFilepath).exists()){
			throw new FileNotFoundException(logFilepath + " not found.");
		}
		Document doc = parsseDocument(logFilepath);
		List<Element> categories = findElements(doc.getDocumentElement(), "logger");
		String level = null;
		for (Element elem : categories) {
			Element priority = findElement(elem, "level");
			if (priority == null) {
				continue;
			}
			level = priority.getAttribute("value");
			if(level != null && level.trim().length() > 0) {
				break;
			}
		}
		
		return level == null ? "" : level.trim().toUpperCase();
	}
	
	/**
	 * 将XML节点转换为字符串
	 */
	public static String node2String(Node node) {
		return node2String(node, 0);
	}

	/**
	 * 将XML节点转换为字符串
	 */
	public static String node2String(Node node, int indentNum) {
		StringBuffer buf = new StringBuffer();
		return node2String(buf, node, indentNum);
	}

	/**
	 * Appends node to buf and returns the whole buffer text, not just this node. Elements,
	 * comments and CDATA start on a new line indented by one tab per depth. Text is trimmed and
	 * written inline, and whitespace-only text is dropped. Text and attribute values have
	 * characters such as < or & escaped.
	 */
	public static String node2String(StringBuffer buf, Node node, int indentNum) {
		// CDATASection is a subtype of Text, so it has to be tested first, or its content would be
		// trimmed and escaped like plain text.
		if (node instanceof CDATASection) {
			appendIndent(buf, indentNum);
			buf.append("<![CDATA[");
			buf.append(((CDATASection) node).getNodeValue());
			buf.append("]]>");
			return buf.toString();
		} else if (node instanceof Text) {
			String txt = ((Text) node).getData();
			if (txt != null) {
				txt = txt.trim();
				// Whitespace-only text, such as the indentation between elements of the parsed
				// file, adds nothing, so saving again does not pile up blank lines.
				if (txt.length() == 0)
					return "";
				buf.append(StringHelper.escapeXml(txt));
				return buf.toString();
			}
			return "";
		} else if (node instanceof Comment) {
			// 对“注释”节点的处理
			appendIndent(buf, indentNum);
			buf.append("<!--");
			buf.append(((Comment) node).getNodeValue());
			buf.append("-->");
			return buf.toString();
		}
		// Every other node type is written as an element with an explicit closing tag, so an empty
		// element comes out as <a></a> and is never self-closed.
		appendIndent(buf, indentNum);
		buf.append("<");
		buf.append(node.getNodeName());
		/** 附加属性值 */
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null && attrs.getLength() > 0) {
			for (int i = 0; i < attrs.getLength(); i++) {
				buf.append(" ");
				Node nd = attrs.item(i);
				buf.append(nd.getNodeName());
				buf.append("=\"");
				buf.append(StringHelper.escapeXml(nd.getNodeValue()));
				buf.append("\"");
			}
			buf.append(">");
		} else {
			buf.append(">");
		}
		/**
		 * * 加入子节点 *
		 */
		NodeList children = node.getChildNodes();
		StringBuffer retBuf = new StringBuffer();
		if (children != null && children.getLength() > 0) {
			String retStr;
			for (int i = 0; i < children.getLength(); i++) {
				Node subNd = children.item(i);
				// Each child is serialized into its own buffer through the two-argument overload,
				// then appended both to buf and to retBuf, which holds only the children's output.
				retStr = node2String(subNd, indentNum + 1);
				buf.append(retStr);
				retBuf.append(retStr);
			}
		}
		/** 补充收尾标签 */
		if (retBuf.toString().startsWith("\n"))
			appendIndent(buf, indentNum);
		// The closing tag moves to its own indented line only when the children's output starts
		// with a newline, that is, when a child element, comment or CDATA comes first. A logger
		// holding one level element at depth 0 therefore ends with a newline before </logger>,
		// while <level>INFO</level> stays on one line.
		buf.append("</");
		buf.append(node.getNodeName());
		buf.append(">");
		return buf.toString();
	}

	// 添加换行及indentNum个tab的字符串
	private static void appendIndent(StringBuffer buf, int indentNum) {
		buf.append("\n");
		if (indentNum > 0) {
			for (int i = 0; i < indentNum; i++) {
				buf.append("\t");
			}
		}
	}
	
	/**
	 * 解析具体xml文档，形成Document树。
	 */
	public static Document parsseDocument(String xmlpath) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// 禁止加载外部实体及外部DTD
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		return builder.parse(new File(xmlpath));
	}
	
	/**
	 * 查找对象节点(假设只存在一个节点)
	 * @param parentNode 父节点
	 * @param nodeName 节点Tag名字
	 * @return Element
	 */
	public static Element findElement(Element parentNode, String nodeName) {
		return findElement(parentNode, nodeName, null, null);
	}
	
	/**
	 * 查找对象节点(假设只存在一个节点)
	 * @param parentNode 父节点
	 * @param nodeName 节点Tag名字
	 * @param attributeName 子节点属性
	 * @param attributeValue 属性值
	 * @return
	 */
	public static Element findElement(Element parentNode, String nodeName,
			String attributeName, String attributeValue) {
	    return findElement(parentNode, nodeName, attributeName, attributeValue, MATCH_MODE_EQUALS);
	}
	
	/**
	 * 查找对象节点(假设只存在一个节点)
	 * @param parentNode 父节点
	 * @param nodeName 节点Tag名字
	 * @param attributeName 子节点属性
	 * @param attributeValue 属性值
	 * @param matchMode 属性值匹配方式，见下方定义的常量
	 * @return
	 */
	public static Element findElement(Element parentNode, String nodeName,
			String attributeName, String attributeValue, int matchMode) {
		// getElementsByTagName searches all descendants in document order, so the first match may
		// lie below a direct child. With attributeName null the first match wins. Otherwise the
		// attribute is compared by matchMode: an absent attribute reads as an empty string and an
		// unknown mode matches nothing. An empty attributeValue matches every element under the
		// starts-with, includes and ends-with modes. A null attributeValue never matches under
		// equals and throws NullPointerException under the other modes.
		NodeList subNodes = parentNode.getElementsByTagName(nodeName);
		for (int i = 0; i < subNodes.getLength(); i++) {
			Element nd = (Element) subNodes.item(i);
			if (!nd.getNodeName().equals(nodeName)) {
				continue;
			}
			if (attributeName == null) {
				return nd;
			} else if (matchMode == MATCH_MODE_EQUALS && nd.getAttribute(attributeName).equals(attributeValue)) {
				return nd;
			} else if (matchMode == MATCH_MODE_STARTS_WITH && nd.getAttribute(attributeName).startsWith(attributeValue)) {
                return nd;
            } else if (matchMode == MATCH_MODE_INCLUDES && nd.getAttribute(attributeName).indexOf(attributeValue) > -1) {
                return nd;
            } else if (matchMode == MATCH_MODE_ENDS_WITH && nd.getAttribute(attributeName).endsWith(attributeValue)) {
                return nd;
            }
		}
		return null;
	}
	
	
	/**
	 * 查找所有指定名字的对象节点
	 * @param parentNode 父节点
	 * @return
	 */
	public static List<Element> findElements(Element parentNode, String nodeName) {
		return findElements(parentNode, nodeName, null, null, MATCH_MODE_EQUALS);
	}
	
	/**
	 * 查找所有符合条件的对象节点
	 * @param parentNode 父节点
	 * @param nodeName 节点Tag名字
	 * @param attributeName
	 * @param attributeValue
     * @param matchMode 属性值匹配方式，见下方定义的常量
	 * @return
	 */
	public static List<Element> findElements(Element parentNode, String nodeName,
			String attributeName, String attributeValue, int matchMode) {
		// Applies the same matching rules as findElement but collects every match in document
		// order, and the list is empty, not null, when nothing matches.
		List<Element> founds = new ArrayList<Element>();
		NodeList subNodes = parentNode.getElementsByTagName(nodeName);
		for (int i = 0; i < subNodes.getLength(); i++) {
			Element nd = (Element) subNodes.item(i);
			if (!nd.getNodeName().equals(nodeName)) {
				continue;
			}
			
			if (attributeName == null) {
				founds.add(nd);
			} else if (matchMode == MATCH_MODE_EQUALS && nd.getAttribute(attributeName).equals(attributeValue)) {
				founds.add(nd);
			} else if (matchMode == MATCH_MODE_STARTS_WITH && nd.getAttribute(attributeName).startsWith(attributeValue)) {
                founds.add(nd);
            } else if (matchMode == MATCH_MODE_INCLUDES && nd.getAttribute(attributeName).indexOf(attributeValue) > -1) {
                founds.add(nd);
            } else if (matchMode == MATCH_MODE_ENDS_WITH && nd.getAttribute(attributeName).endsWith(attributeValue)) {
                founds.add(nd);
            }
		}
		return founds;
	}
	
	/**
	 * 查找指定名字的节点(假设只存在一个节点)，这些节点拥有给定的属性。
	 * @param parentNode  父节点。
	 * @param nodeName 节点Tag名字。
	 * @param attributeNames 子节点属性名字。
	 * @return Element
	 */
	public static Element findElementByExistingAttributes(Element parentNode, String nodeName, String[] attributeNames){
		// Returns the first descendant with the tag that carries every listed attribute name,
		// whatever the values. A null array or an empty one accepts the first such element, since
		// an empty loop leaves found true.
		NodeList subNodes = parentNode.getElementsByTagName(nodeName);
		for (int i = 0; i < subNodes.getLength(); i++) {
			Element nd = (Element) subNodes.item(i);
			if (!nd.getNodeName().equals(nodeName))
				continue;
			if (attributeNames == null) {
				return nd;
			} else {
				NamedNodeMap attrs = nd.getAttributes();
				Set<String> allAttributeNames = new HashSet<String>();
				for(int j=0;j<attrs.getLength();j++){
					allAttributeNames.add(attrs.item(j).getNodeName());
				}
				
				boolean found = true;
				for(String attrName : attributeNames){
					if(!allAttributeNames.contains(attrName)){
						found = false;
						break;
					}
				}
				
				if(found){
					return nd;
				}
			}
		}
		return null;
	}
	
	
	/**
	 * 读取对象节点中属性的值
	 * @param node 节点
	 * @param attributeName 节点属性
	 */
	public static String findAttribute(Node node, String attributeName) {
		// 读取节点的属性字段
		NamedNodeMap attrs = node.getAttributes();
		// Returns null when the attribute is absent, unlike Element.getAttribute, which gives an
		// empty string. A node without attributes, such as a text node, has a null map, so this
		// loop throws NullPointerException.
		for (int i = 0; i < attrs.getLength(); i++) {
			Node nd = attrs.item(i);
			if (nd.getNodeName().equals(attributeName)) {
				return nd.getNodeValue();
			}
		}
		return null;
	}

	public static String getNodeValue(Element parentNode, String nodeName) {
		// Uses the first descendant with the tag, so <port>8080</port> gives 8080, and the result
		// is null when there is no such element or it has no children.
		Element childNode = findElement(parentNode, nodeName);
		if (childNode == null)
			return null;
		return getNodeValue(childNode);
	}
	
	/**
	 * 读取节点第一个子节点的值
	 */
	public static String getNodeValue(Element node) {
		Node first = node.getFirstChild();
		// Only the first child is read, so text split by a comment returns just its first part,
		// and a first child that is an element gives null.
		return first == null ? null : first.getNodeValue();
	}
	
	/**
	 * 为树的某个节点添加一个子节点，并可添加该子节点的属性和属性值
	 * 
	 * @param parentNode 父节点名
	 * @param nodeName 节点名
	 * @param attributeName 属性名字
	 * @param attributeValue 属性值
	 * @param nodeValue 节点值
	 */
	public static Element appendElement(Element parentNode, String nodeName, String attributeName, 
			String attributeValue, String nodeValue) {
		Element subNode = parentNode.getOwnerDocument().createElement(nodeName);
		if (attributeName != null && attributeName.length() > 0)
			subNode.setAttribute(attributeName, attributeValue);
		// The text node is added even for an empty nodeValue, while the attribute is set only for
		// a non-empty attributeName.
		subNode.appendChild(parentNode.getOwnerDocument().createTextNode(nodeValue));
		parentNode.appendChild(subNode);
		return subNode;
	}
	/**
	 * 为Document创建Element
	 */
	public static Element createElement(Document doc,String nodeName,String attributeName,String attributeValue) {
		Element node = doc.createElement(nodeName);
		if (attributeName != null && attributeName.length() > 0) {
			node.setAttribute(attributeName, attributeValue);
		}
		return node;
	}
	
	public static void saveDocument(Document doc, String filepath)throws Exception {
		saveDocument(doc, filepath, DEFAULT_ENCODING);
	}

	public static void saveDocument(Document doc, String filepath, String encoding)throws Exception {
		if (encoding == null)
			encoding = DEFAULT_ENCODING;
		
		StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"");
		buf.append(encoding);
		buf.append("\"?>");
		// Only the root element is serialized after the declaration, so a DOCTYPE or comments
		// outside the root are not written back. The root starts on the line after the declaration
		// because node2String begins with a newline.
		String str = node2String(buf,doc.getDocumentElement(),0);
		
		FileOutputStream out=null;
		try{
			out = new FileOutputStream( new File(filepath) );
			// The declaration and the bytes use the same encoding name, so the file is read back
			// with the encoding it was written in.
			out.write(str.getBytes(encoding));
			out.flush();
			out.close();
		}catch(Exception e){
			try{
				out.close();
			}catch(Exception ix){ }
			throw e;
		}
	}

	/**
	 * 匹配模式：由此开头，即startsWith
	 */
	public static final int MATCH_MODE_STARTS_WITH = 1;
	
	/**
	 * 匹配模式：彻底相等，即equals
	 */
	public static final int MATCH_MODE_EQUALS = 2;
	
	/**
	 * 匹配模式：包含于，即indexOf
	 */
	public static final int MATCH_MODE_INCLUDES = 3;
	
	/**
	 * 匹配模式：由此结尾，即endsWith
	 */
	public static final int MATCH_MODE_ENDS_WITH = 4;
	
}
