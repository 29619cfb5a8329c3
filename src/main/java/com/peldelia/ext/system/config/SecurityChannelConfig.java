/*
 * Reads and writes the list of secured channel names as XML through XStream. The root element is
 * channels-security, with one channel element per name. save writes the whole list over the file,
 * and clear empties it in memory.
 */
package com.peldelia.ext.system.config;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * config/channels-security.xml: the secured channels, by name.
 */
public final class SecurityChannelConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<String> channels = new ArrayList<String>();

	public SecurityChannelConfig() {
	}

	/**
	 * A missing file gives an empty config.
	 */
	public static SecurityChannelConfig load(String path) throws IOException {
		File file = new File(path);
		if (!file.exists()) {
			return new SecurityChannelConfig();
		}
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8"));
		try {
			SecurityChannelConfig config = (SecurityChannelConfig) getXStream().fromXML(reader);
			// XStream does not run field initializers when it reads, so a file with no channel
			// entries leaves channels null; this restores an empty list.
			if (config.channels == null) {
				config.channels = new ArrayList<String>();
			}
			return config;
		} finally {
			reader.close();
		}
	}

	/** Drops every entry. */
	public void clear() {
		channels.clear();
	}

	public void save(String path) throws IOException {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + getXStream().toXML(this);
		File file = new File(path);
		// A bare file name has no parent, so mkdirs is skipped.
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		// Files.write creates the file, or truncates it if it exists.
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
	}

	private static XStream getXStream() {
		XStream sm = new XStream(new DomDriver());
		// Besides XStream's own default types, only this class may be created from the XML.
		sm.allowTypes(new Class[] { SecurityChannelConfig.class });
		sm.alias("channels-security", SecurityChannelConfig.class);
		// The String alias is what names each list element channel.
		sm.alias("channel", String.class);
		return sm;
	}
}
