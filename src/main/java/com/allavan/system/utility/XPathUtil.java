package com.allavan.system.utility;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

/**
 * XPathUtil
 * 
 */
public final class XPathUtil {

    private static final XPath xpath = XPathFactory.newInstance().newXPath();

    private XPathUtil() {
    }

    /**
     * Checks whether the given expression compiles as an XPath expression.
     */
    public static boolean isValid(String xPath) {
        try {
            // Only compiles, nothing is evaluated. A null expression or any compile error gives
            // false.
            xpath.compile(xPath);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }
}
