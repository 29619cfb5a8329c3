/*
 * Serializes DOM trees to indented XML text, parses XML files into documents, searches descendants
 * by tag name and attribute, and builds and saves elements. node2String recurses over the tree,
 * rendering each child into a fresh buffer one tab deeper and copying that text into its parent's
 * buffer. saveDocument puts an XML declaration in front of that text and writes it in one
 * encoding. The find methods walk getElementsByTagName results, so they see descendants at any
 * depth in document order, and share the MATCH_MODE constants for attribute tests.
 */
package com.peldelia.system.impl.helper;

import com.peldelia.ext.system.helper.StringHelper;

import java.io.File;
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

public class XmlHelper {
	
	/**
	 * Used both in the written declaration and to encode the bytes, and taken when saveDocument
	 * gets a null encoding.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";
	
	/**
	 * Values for the matchMode argument of the find methods; any other number makes every
	 * attribute test fail.
	 */
	public static final int MATCH_MODE_STARTS_WITH = 1;
	public static final int MATCH_MODE_EQUALS = 2;
	public static final int MATCH_MODE_INCLUDES = 3;
	public static final int MATCH_MODE_ENDS_WITH = 4;
	
	public static String node2String(Node node){
		return node2String(node, 0);
	}
	
	/**
	 * 
	 * @param node
	 * @param indentNum 控制缩进的位数
	 * @return
	 */
	public static String node2String(Node node, int indentNum){
		// A fresh buffer means the returned string holds only this node's markup, which the
		// recursive child calls in the three-argument form rely on.
		StringBuffer buf = new StringBuffer();
		return node2String(buf, node, indentNum);
	}
	
	public static String node2String(StringBuffer buf, Node node, int indentNum){
		// Must come before the Text check because CDATASection is a subtype of Text; otherwise
		// CDATA content would be trimmed and escaped instead of kept verbatim.
		if (node instanceof CDATASection){
			appendIndent(buf, indentNum);
			buf.append("<![CDATA[");
			buf.append(((CDATASection) node).getNodeValue());
			buf.append("]]>");
			return buf.toString();
		}
		
		if (node instanceof Text){
			String txt = ((Text) node).getData();
			if (txt != null){
				// Whitespace-only text between elements, such as the line breaks of the source
				// file, becomes empty here and is dropped, so the output carries only this
				// method's own indentation.
				txt = StringHelper.trimWhitespace(txt);
				//如果文本只有空格，不输出；
				if (txt.length() == 0){
					return "";
				}else{
					// Text is not indented, so an element whose only child is text renders on one
					// line, for example <port>8080</port>.
					buf.append(StringHelper.escapeXml(txt));
					return buf.toString();
				}
			}else{
				return "";
			}
			
		}
		
		if(node instanceof Comment){
			appendIndent(buf, indentNum);
			buf.append("<!--");
			buf.append(((Comment) node).getNodeValue());
			buf.append("-->");
			return buf.toString();
		}
		// Anything that is not CDATA, text or a comment is rendered as an element; nodes whose
		// getAttributes is null get just the bare name.
		appendIndent(buf, indentNum);
		buf.append("<").append(node.getNodeName());
		
		NamedNodeMap attrs = node.getAttributes();
		if (attrs != null && attrs.getLength() > 0){
			for(int i=0; i<attrs.getLength(); i++){
				buf.append(" ");
				Node nd = attrs.item(i);
				buf.append(nd.getNodeName());
				buf.append("=\"");
				// Attribute values go through StringHelper.escapeXml and are always wrapped in
				// double quotes.
				buf.append(StringHelper.escapeXml(nd.getNodeValue()));
				buf.append("\"");
			}
			buf.append(">");
		}else buf.append(">");
		
		NodeList children = node.getChildNodes();
		// Collects the children's output only so the closing tag can tell whether they started on
		// a new line.
		StringBuffer retBuf = new StringBuffer();
		if (children != null && children.getLength() > 0){
			for(int i=0; i<children.getLength(); i++){
				Node subNd = children.item(i);
				String retStr = node2String(subNd, indentNum + 1);
				buf.append(retStr);
				retBuf.append(retStr);
			}
		}
		// Child elements and comments begin with a newline from appendIndent, so the closing tag
		// goes on its own line at this depth; with only text children retBuf has no leading
		// newline and the tag stays inline.
		if (retBuf.toString().startsWith("\n")) appendIndent(buf, indentNum);
		buf.append("</").append(node.getNodeName()).append(">");
		
		return buf.toString();		
	}


	/**
	 * Always emits a newline first, then one tab per level, so depth 2 gives a newline and two
	 * tabs and depth 0 or below gives only the newline.
	 */
	private static void appendIndent(StringBuffer buf, int indentNum) {
		buf.append("\n");
		if (indentNum > 0){
			for(int i=0; i<indentNum; i++){
				buf.append("\t");
			}
		}
	}
	
	public static Document parsseDocument(String xmlpath) throws Exception{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// do not resolve external entities or load external DTDs
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// With expansion off, entity references stay in the tree as EntityReference nodes rather
		// than being replaced by their text.
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
	      
	    return builder.parse(new File(xmlpath));
	}
	
	/**
	 * With no attribute name, the first descendant with this tag wins.
	 */
	public static Element findElement(Element parentNode, String nodeName) {
		return findElement(parentNode, nodeName, null, null);
	}
	
	public static Element findElement(Element parentNode, String nodeName, String attributeName, String attributeValue){
		return findElement(parentNode, nodeName, attributeName, attributeValue, MATCH_MODE_EQUALS);
	}
	
	/**
	 * 
	 * @param parentNode
	 * @param nodeName
	 * @param attributeName
	 * @param attributeValue
	 * @param matchMode -- 1为starts with ; 2 为全相等；3包含   4为ends with，默认为全相等
	 * @return
	 */
	public static Element findElement(Element parentNode,
			String nodeName, String attributeName, String attributeValue, int matchMode) {
		// getElementsByTagName searches the whole subtree, not only direct children, so a nested
		// element of the same name can be returned before a later sibling.
		NodeList subNodes = parentNode.getElementsByTagName(nodeName);
		for(int i=0; i<subNodes.getLength(); i++){
			Element nd = (Element) subNodes.item(i);
			// This name check means the wildcard "*" that getElementsByTagName accepts finds
			// nothing here.
			if (nd.getNodeName().equals(nodeName)){
				if (attributeName == null){
					return nd;
				}else{
					// getAttribute returns an empty string for a missing attribute, so EQUALS with
					// "" matches elements that lack it; STARTS_WITH with "db" matches
					// name="dbPool".
					if (matchMode == MATCH_MODE_EQUALS && nd.getAttribute(attributeName).equals(attributeValue)){
						return nd;
					}else if (matchMode == MATCH_MODE_STARTS_WITH && nd.getAttribute(attributeName).startsWith(attributeValue)){
						return nd;
					}else if (matchMode == MATCH_MODE_INCLUDES && nd.getAttribute(attributeName).indexOf(attributeValue) > -1){
						return nd;
					}else if (matchMode == MATCH_MODE_ENDS_WITH && nd.getAttribute(attributeName).endsWith(attributeValue)){
						return nd;
					}
				}
			}
		}
		return null;
	}
	
	public static List<Element> findElements(Element parentNode,
			String nodeName) {
		return findElements(parentNode, nodeName, null, null, MATCH_MODE_EQUALS);
	}
	
	/**
	 * 
	 * @param parentNode
	 * @param nodeName
	 * @param attributeName
	 * @param attributeValue
	 * @param matchMode -- 1为starts with ; 2 为全相等；3包含   4为ends with，默认为全相等
	 * @return
	 */
	public static List<Element> findElements(Element parentNode,
			String nodeName, String attributeName, String attributeValue, int matchMode) {
		// Returns an empty list rather than null when nothing matches, in document order.
		List<Element> founds = new ArrayList<Element>();
		NodeList subNodes = parentNode.getElementsByTagName(nodeName);
		for(int i=0; i<subNodes.getLength(); i++){
			Element nd = (Element) subNodes.item(i);
			if (nd.getNodeName().equals(nodeName)){
				if (attributeName == null){
					founds.add(nd);
				}else{
					if (matchMode == MATCH_MODE_EQUALS && nd.getAttribute(attributeName).equals(attributeValue)){
						founds.add(nd);
					}else if (matchMode == MATCH_MODE_STARTS_WITH && nd.getAttribute(attributeName).startsWith(attributeValue)){
						founds.add(nd);
					}else if (matchMode == MATCH_MODE_INCLUDES && nd.getAttribute(attributeName).indexOf(attributeValue) > -1){
						founds.add(nd);
					}else if (matchMode == MATCH_MODE_ENDS_WITH && nd.getAttribute(attributeName).endsWith(attributeValue)){
						founds.add(nd);
					}
				}
			}
		}
		return founds;
	}
	
	/**
	 * An element qualifies when it has every listed attribute, whatever the values; a null or
	 * empty array accepts the first element with the tag.
	 */
	public static Element findElementByExistingAttributes(Element parentNode,
			String nodeName, String[] attributeNames) {
		NodeList subNodes = parentNode.getElementsByTagName(nodeName);
		for(int i=0; i<subNodes.getLength(); i++){
			Element nd = (Element) subNodes.item(i);
			if (nd.getNodeName().equals(nodeName)){
				if (attributeNames == null){
					return nd;
				}else{
					NamedNodeMap attrs = nd.getAttributes();
					Set<String> allAttributeNames = new HashSet<String>();
					for(int j=0; j<attrs.getLength(); j++){
						allAttributeNames.add(attrs.item(j).getNodeName());
					}
					
					boolean found = true;
					for (String attrName : attributeNames) {
						if (!allAttributeNames.contains(attrName)){
							found = false;
							break;
						}
					}
					if (found){
						return nd;
					}
					
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike Element.getAttribute, this returns null, not an empty string, when the attribute is
	 * absent.
	 */
	public static String findAttribute(Node node, String attributeName){
		NamedNodeMap attrs = node.getAttributes();
		for(int i=0; i<attrs.getLength(); i++){
			Node nd = attrs.item(i);
			if (nd.getNodeName().equals(attributeName)){
				return nd.getNodeValue();
			}
		}
		return null;
	}

	public static String getNodeValue(Element parentNode, String nodeName) {
		// Looks at the first matching descendant at any depth, not only direct children.
		Element childNode = XmlHelper.findElement(parentNode, nodeName);
		if (childNode == null){
			return null;
		}
		return getNodeValue(childNode);
	}
	
	public static String getNodeValue(Element node) {
		// Only the first child is read: <a>x<b/>y</a> gives "x", and an element whose first child
		// is an element gives null, since element nodes have no node value.
		Node first = node.getFirstChild();
		return first == null ? null : first.getNodeValue();
	}	
	
	public static Element appendElement(Element parentNode, String nodeName, String attributeName, 
			String attributeValue, String nodeValue){
		// Created through the parent's owner document so appendChild accepts it without importing.
		Element subNode = parentNode.getOwnerDocument().createElement(nodeName);
		if (attributeName != null && attributeName.length() > 0){
			subNode.setAttribute(attributeName, attributeValue);
		}
		// A text child is added even when the value is empty, so the element never serializes as
		// empty tags with nothing between.
		subNode.appendChild(parentNode.getOwnerDocument().createTextNode(nodeValue));
		parentNode.appendChild(subNode);
		return subNode;
	}
	
	public static Element createElement(Document doc, String nodeName, String attributeName, 
			String attributeValue){
		// The element is not attached to the tree; the caller must append it.
		Element node= doc.createElement(nodeName);
		if (attributeName != null && attributeName.length() > 0){
			node.setAttribute(attributeName, attributeValue);
		}
		return node;
	}	
	
	public static void saveDocument(Document doc, String filepath) throws Exception{
		saveDocument(doc, filepath, DEFAULT_ENCODING);
	}
	
	public static void saveDocument(Document doc, String filepath, String encoding) throws Exception{
		if (encoding == null) encoding = DEFAULT_ENCODING;
		
		// appendIndent starts the root element with a newline, so the file has the declaration on
		// the first line and the root tag on the next.
		StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"");        
		buf.append(encoding).append("\"?>");   

		// Only the document element and its subtree are written; a doctype or nodes outside the
		// root are not serialized.
		String str = XmlHelper.node2String(buf, doc.getDocumentElement(), 0);
		
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(filepath));
			// The same encoding name is used for getBytes and in the declaration, so the bytes
			// match what the file declares.
			out.write(str.getBytes(encoding));
			out.flush();
			out.close();
		} catch (Exception e) {
			try {
				out.close();
			} catch (Exception e2) {				
			}
			// The original failure is rethrown after the close attempt, and any error from close
			// is discarded.
			throw e;
		}
		
	}

	
	/**
	 * Parses a file, prints it with a declaration, then saves a copy, where the null encoding
	 * falls back to UTF-8.
	 */
	public static void main(String[] args){
		try {
			Document doc = XmlHelper.parsseDocument("d:\\temp\\jbossmq-destinations-service.xml");
			Element rootNd = doc.getDocumentElement();
			StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			
			System.out.println(node2String(buf, rootNd, 0));
			XmlHelper.saveDocument(doc, "d:\\temp\\out.xml", null);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
