/*
 * Renumbers the numeric indices in a set of XPaths so that each prefix's indices run 1, 2, 3 in
 * sorted order. addXPath first rewrites ".n" segments to "[n+1]" and remembers the original path.
 * sort orders the converted paths, then rewrites each numeric bracket through a shared fragment
 * map. It returns original path → renumbered path, with a leading "/". indexMap and map persist
 * across calls, so a second sort continues the numbering.
 */
package com.peldelia.ext.system.utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XPathSorter {
	// <xpath>, <tail index>
	private Map<String, Integer> indexMap;
	/**
	 * Built by sort in sorted order and returned from it.
	 */
	private Map<String, String> fixedXPathMap;
	private Map<String, String> map;
	private List<String> xpathList;
	// 将.i转换为[i + 1]后的xpath与原始xpath的对应关系。
	private Map<String, String> convertMap;
	
	public XPathSorter() {
		indexMap = new HashMap<String, Integer>();
		map = new HashMap<String, String>();
		xpathList = new ArrayList<String>();
		convertMap = new HashMap<String, String>();
	}
		
	/**
	 * Replaces each numeric ".n" that runs up to the next "/" or the end with "[n+1]", e.g.
	 * "a.0/b" becomes "a[1]/b". A non-numeric segment such as "a.b/c" is left unchanged and the
	 * scan continues past it.
	 */
	private String convert(String xpath, int fromIndex) {
		if(xpath.indexOf(".", fromIndex) == -1) return xpath;
		
		int startIndex = xpath.indexOf(".", fromIndex);
		int endIndex = xpath.indexOf("/", startIndex);
		// 为了支持cell.0这种模式，这里如果遇到了[1448]cell.4，那么最后一个字符4将与/产生问题。
		if(endIndex == -1) endIndex = xpath.length();
		
		String numString = xpath.substring(startIndex + 1, endIndex);
		try {
			int num = Integer.parseInt(numString);
			String dotBefore = xpath.substring(0, startIndex);
			xpath = dotBefore + "[" + (num + 1) + "]" + xpath.substring(endIndex);
			return convert(xpath, endIndex + 1);
		} catch (Exception e) {
			return convert(xpath, endIndex + 1);
		}
	}

	public void addXPath(String xpath) {
		String convertXPath = convert(xpath, 0);
		xpathList.add(convertXPath);
		// convert returns the same String instance when nothing was replaced, so a reference
		// comparison detects a change.
		if(convertXPath != xpath) convertMap.put(convertXPath, xpath);
	}

	public Map sort() {
		
		String[] xpathArray = xpathList.toArray(new String[xpathList.size()]);
		// 逐字符比较排序；方括号内先遇到']'的（序号较短的）排在前面。
		Arrays.sort(xpathArray, new Comparator<String>() {
			// Inside brackets, the index that reaches ']' first sorts first. For example,
			// "/a[2]/b" and "/a[10]/b" differ at '2' and '1', but position 4 holds ']' only in the
			// first, so [2] sorts before [10].
			public int compare(String o1, String o2) {
				int len1 = o1.length();
				int len2 = o2.length();
				int n = Math.min(len1, len2);
				char v1[] = o1.toCharArray();
				char v2[] = o2.toCharArray();
				int lim = n;
				
				boolean in = false;
				for (int k = 0; k < lim; k++) {
					char c1 = v1[k];
					char c2 = v2[k];
					if (c1 != c2) {
						int result = c1 - c2;
						if(!in) return result;
						else if(in) {
							for(int pos = k; pos < lim; pos++) {
								if(v1[pos] == ']') {
									if(v2[pos] == ']') return result;
									else return -1;
								} else if(v2[pos] == ']') return 1;
							}
						}
						return result;
						
					} else {
						if(c1 == '[' && c2 == '[') in = true;
						else if(c1 == ']' && c2 == ']') in = false;
					}
				}
				// When one path is a prefix of the other, the shorter one sorts first.
				return len1 - len2;
			}
		});
		fixedXPathMap = new LinkedHashMap<String, String>(xpathList.size());
		for(int i = 0, length = xpathArray.length; i < length; i++) {
			String xpath = xpathArray[i];
			String fixedXPath = processXPath(xpath, 0, map);
			if (fixedXPath.charAt(0) != '/') fixedXPath = "/" + fixedXPath;
			// 以转换前的原始xpath作为key。
			String originXPath = convertMap.get(xpath);
			// Keyed by the path as given to addXPath, so ".n" forms are returned under their own
			// text.
			fixedXPathMap.put(originXPath == null ? xpath : originXPath, fixedXPath);
		}
		
		return fixedXPathMap;
	}

	/**
	 * Walks each bracket from left to right and skips non-numeric contents. The fragment up to a
	 * new numeric "]" gets its prefix's next number from indexMap, and map stores the result so
	 * shared fragments rename alike. For example, the sorted "/a[3]/b[5]" then "/a[7]" become
	 * "/a[1]/b[1]" and "/a[2]".
	 */
	private String processXPath(String xpath, int fromIndex, Map<String, String> map) {
		int startIndex = xpath.indexOf("[", fromIndex);

		int endIndex = xpath.indexOf("]", fromIndex);

		if (endIndex > -1) {
			// 方括号内不是数字时跳过。
			String num = xpath.substring(startIndex + 1, endIndex);
			try{
				Integer.parseInt(num);
			}catch (Exception e) {
				return processXPath(xpath, endIndex + 1, map);
			}
			
			String xpathFragment = xpath.substring(0, endIndex + 1);

			String fixedXpathFragment = map.get(xpathFragment);

			// 表示没有遍历这个xpath.
			if (fixedXpathFragment == null) {
				// 例如xpath=/a[3]/b[2]，那么 squareBracketsBefore=/a[
				String squareBracketsBefore = xpath.substring(0, startIndex + 1);
				// 从indexMap中取该前缀已分配的序号，没有则从1开始。
				Integer currentIndex = indexMap.get(squareBracketsBefore);
				if (currentIndex == null) currentIndex = 1;
				else currentIndex = currentIndex + 1;
				indexMap.put(squareBracketsBefore, currentIndex);

				fixedXpathFragment = squareBracketsBefore + currentIndex + "]";
				map.put(xpathFragment, fixedXpathFragment);
			}

			xpath = fixedXpathFragment + xpath.substring(endIndex + 1);
			// Continues after the rewritten fragment, whose length can differ from the original.
			return processXPath(xpath, fixedXpathFragment.length(), map);
		}

		return xpath;
	}
}
