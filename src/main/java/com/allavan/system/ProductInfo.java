/*
 * Loads a properties file into a read-only holder and serves its entries trimmed, with getters for
 * the known keys and a parse for the build date. parse never throws: a null path, a directory, a
 * missing file or a read error all give an empty holder whose getters return null.
 */
package com.allavan.system;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Product information read from the "version" file under the server home (Properties format):
 * productFamily, version, buildNo, buildFullNo, buildDate (yyyy-MM-dd HH:mm) and embedded.
 */
public class ProductInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String BUILD_DATE_FORMAT = "yyyy-MM-dd HH:mm";

	private final Properties props;

	private ProductInfo(Properties props) {
		this.props = props;
	}

	/**
	 * A missing or unreadable file gives a ProductInfo with no values.
	 */
	public static ProductInfo parse(File versionFile) {
		Properties props = new Properties();
		if (versionFile != null && versionFile.isFile()) {
			try (InputStream in = new FileInputStream(versionFile)) {
				props.load(in);
			} catch (Exception e) {
				// Clearing drops whatever load read before it failed, so a holder never carries
				// half a file.
				props.clear();
			}
		}
		return new ProductInfo(props);
	}

	public String getValue(String key) {
		String value = props.getProperty(key);
		// Trimming removes trailing spaces that Properties keeps in values.
		return value == null ? null : value.trim();
	}

	public String getProductFamily() {
		return getValue("productFamily");
	}

	public String getVersion() {
		return getValue("version");
	}

	public String getBuildNo() {
		return getValue("buildNo");
	}

	public String getBuildFullNo() {
		return getValue("buildFullNo");
	}

	/**
	 * @return null when the file has no build date or it is not in yyyy-MM-dd HH:mm form
	 */
	public Date getBuildDate() {
		String value = getValue("buildDate");
		if (value == null) {
			return null;
		}
		try {
			// A fresh SimpleDateFormat on each call, since that class is not thread-safe and a
			// holder may be shared.
			return new SimpleDateFormat(BUILD_DATE_FORMAT).parse(value);
		} catch (ParseException e) {
			return null;
		}
	}
}
