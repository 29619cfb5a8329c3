/*
 * Loads the license file lazily into a shared Imprimatur and keeps a process-wide valid flag and
 * reason, which load failures and ImprimaturUtil.verify write. getImprimatur calls load. load maps
 * each component element's name to a property class through COMPONENTS, fills it with fill and
 * sets it on the Imprimatur; dynamic components are added in a separate pass. isValid combines the
 * flag with the Imprimatur's checked and validated state. Every public method is synchronized on
 * the class, so loading, reading and clearing never interleave, and clearImprimatur resets all of
 * it for a fresh read.
 */
package com.peldelia.ext.common.l7e;

import com.allavan.system.utility.XmlUtil;
import com.peldelia.common.l7e.impl.property.ImprimaturAS;
import com.peldelia.common.l7e.impl.property.ImprimaturCluster;
import com.peldelia.common.l7e.impl.property.ImprimaturConcurrency;
import com.peldelia.common.l7e.impl.property.ImprimaturCpu;
import com.peldelia.common.l7e.impl.property.ImprimaturDB;
import com.peldelia.common.l7e.impl.property.ImprimaturDate;
import com.peldelia.common.l7e.impl.property.ImprimaturDistributed;
import com.peldelia.common.l7e.impl.property.ImprimaturDynamic;
import com.peldelia.common.l7e.impl.property.ImprimaturFoundation;
import com.peldelia.common.l7e.impl.property.ImprimaturIP;
import com.peldelia.common.l7e.impl.property.ImprimaturInternational;
import com.peldelia.common.l7e.impl.property.ImprimaturMAC;
import com.peldelia.common.l7e.impl.property.ImprimaturManagerModel;
import com.peldelia.common.l7e.impl.property.ImprimaturOS;
import com.peldelia.common.l7e.impl.property.ImprimaturReport;
import com.peldelia.common.l7e.impl.property.ImprimaturRichWeb;
import com.peldelia.common.l7e.impl.property.ImprimaturSCAAssembly;
import com.peldelia.common.l7e.impl.property.ImprimaturSCACaller;
import com.peldelia.common.l7e.impl.property.ImprimaturServer;
import com.peldelia.common.l7e.impl.property.ImprimaturWSBinding;
import com.peldelia.common.l7e.impl.property.ImprimaturWSCaller;
import com.peldelia.common.l7e.impl.property.ImprimaturWorkFlow;
import com.peldelia.ext.common.l7e.exception.EOSImprimaturException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds the license of this run. The license file named by ImprimaturContext is read once into
 * an Imprimatur and kept until clearImprimatur().
 * <p>
 * File layout: any root element; its first &lt;license-group productFamily release&gt; holds a
 * &lt;license edition licensee embed&gt;, which holds &lt;component name value required privilege/&gt;
 * entries (names from Constant.getComponentOrder()), &lt;dynamic-component name value required/&gt;
 * entries and a &lt;signature&gt;.
 */
public final class ImprimaturMgr {

	/**
	 * The keys match Constant.getComponentOrder(). A component name that is not a key here makes
	 * load fail.
	 */
	private static final Map<String, Class<? extends ImprimaturProperty>> COMPONENTS = new HashMap<String, Class<? extends ImprimaturProperty>>();

	static {
		COMPONENTS.put("server", ImprimaturServer.class);
		COMPONENTS.put("foundation", ImprimaturFoundation.class);
		COMPONENTS.put("workflow", ImprimaturWorkFlow.class);
		COMPONENTS.put("report", ImprimaturReport.class);
		COMPONENTS.put("richweb", ImprimaturRichWeb.class);
		COMPONENTS.put("distributed", ImprimaturDistributed.class);
		COMPONENTS.put("scaassembly", ImprimaturSCAAssembly.class);
		COMPONENTS.put("scacaller", ImprimaturSCACaller.class);
		COMPONENTS.put("wsbinding", ImprimaturWSBinding.class);
		COMPONENTS.put("wscaller", ImprimaturWSCaller.class);
		COMPONENTS.put("managermodel", ImprimaturManagerModel.class);
		COMPONENTS.put("cluster", ImprimaturCluster.class);
		COMPONENTS.put("concurrency", ImprimaturConcurrency.class);
		COMPONENTS.put("cpu", ImprimaturCpu.class);
		COMPONENTS.put("appserver", ImprimaturAS.class);
		COMPONENTS.put("os", ImprimaturOS.class);
		COMPONENTS.put("db", ImprimaturDB.class);
		COMPONENTS.put("ip", ImprimaturIP.class);
		COMPONENTS.put("mac", ImprimaturMAC.class);
		COMPONENTS.put("expiredate", ImprimaturDate.class);
		COMPONENTS.put("international", ImprimaturInternational.class);
	}

	/**
	 * Null until the first successful getImprimatur() and again after clearImprimatur(). A failed
	 * load leaves it null, so the next call retries.
	 */
	private static Imprimatur imprimatur;

	/* false once anything has marked the license invalid */
	private static boolean valid = true;

	private static String invalidReason;

	private ImprimaturMgr() {
	}

	/**
	 * Returns the license, reading it on the first call.
	 * @throws EOSImprimaturException when the file is missing or unreadable; the manager is then
	 *             marked invalid with that reason
	 */
	public static synchronized Imprimatur getImprimatur() {
		// Only a successful load is cached. After a failure, each call reads the file again and
		// marks the manager invalid again.
		if (imprimatur == null) {
			try {
				imprimatur = load(ImprimaturContext.getInstance().getImprimaturFilePath());
			} catch (EOSImprimaturException e) {
				// Invalid is marked before the rethrow, so isValid() is false and
				// getInvalidReason() explains why, even for callers that catch the exception.
				setValid(false);
				setInvalidReason(e.getMessage());
				throw e;
			}
		}
		return imprimatur;
	}

	private static Imprimatur load(String path) {
		// A null path and a path naming a directory both fail here, with the path in the message.
		if (path == null || !new File(path).isFile()) {
			throw new EOSImprimaturException("License file not found: " + path);
		}
		Document doc;
		try {
			doc = XmlUtil.parseFile(path);
		} catch (Throwable t) {
			// Any parser failure, errors included, becomes an EOSImprimaturException, so the catch
			// in getImprimatur records it.
			throw new EOSImprimaturException("License file cannot be read: " + path + ": " + t);
		}
		// first searches all descendants, not only direct children. The first license-group
		// anywhere under the root is taken, and the first license anywhere inside it.
		Element group = first(doc.getDocumentElement(), "license-group");
		Element license = group == null ? null : first(group, "license");
		if (license == null) {
			throw new EOSImprimaturException("Not a license file: " + path);
		}
		Imprimatur im = new Imprimatur();
		im.setProductFamily(group.getAttribute("productFamily"));
		im.setRelease(group.getAttribute("release"));
		im.setEdition(license.getAttribute("edition"));
		im.setLicensee(license.getAttribute("licensee"));
		// Only the exact text "true" turns embed on; a missing attribute reads as empty and gives
		// false.
		im.setEmbed("true".equals(license.getAttribute("embed")));
		Element sign = first(license, "signature");
		// A missing signature element leaves the sign null.
		im.setSign(sign == null ? null : sign.getTextContent().trim());

		// The tag must match exactly, so dynamic-component elements are not picked up here; the
		// second loop reads them.
		NodeList comps = license.getElementsByTagName("component");
		for (int i = 0; i < comps.getLength(); i++) {
			Element comp = (Element) comps.item(i);
			// A component without a name attribute reads as the empty string, which is not a key,
			// so it is rejected too.
			Class<? extends ImprimaturProperty> type = COMPONENTS.get(comp.getAttribute("name"));
			// A name outside the signing order would be checked but not signed.
			if (type == null) {
				throw new EOSImprimaturException("Unknown license component '" + comp.getAttribute("name") + "' in " + path);
			}
			ImprimaturProperty prop;
			try {
				// Each class needs an accessible no-argument constructor; reflection failures are
				// wrapped together with the component name.
				prop = type.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new EOSImprimaturException("License component " + comp.getAttribute("name") + ": " + e);
			}
			fill(prop, comp);
			im.setProperty(prop);
		}
		NodeList dynamics = license.getElementsByTagName("dynamic-component");
		for (int i = 0; i < dynamics.getLength(); i++) {
			Element comp = (Element) dynamics.item(i);
			// Name and value start as null and are set by fill.
			ImprimaturProperty prop = new ImprimaturDynamic(null, null);
			fill(prop, comp);
			// addProperty puts the name into the signed text, setImprimatur links it back.
			im.addProperty(prop);
			prop.setImprimatur(im);
		}
		return im;
	}

	private static void fill(ImprimaturProperty prop, Element comp) {
		prop.setName(comp.getAttribute("name"));
		// hasAttribute keeps a missing value as null rather than the empty string that
		// getAttribute gives, so "no value" and "empty value" stay apart.
		prop.setValue(comp.hasAttribute("value") ? comp.getAttribute("value") : null);
		// A component is required unless the attribute is exactly "false"; a missing attribute or
		// any other text counts as required.
		prop.setRequired(!"false".equals(comp.getAttribute("required")));
		prop.setPrivilege(comp.hasAttribute("privilege") ? comp.getAttribute("privilege") : null);
	}

	private static Element first(Element parent, String tagName) {
		NodeList nodes = parent.getElementsByTagName(tagName);
		// Matches come in document order, so item 0 is the first one met in a depth-first walk.
		return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
	}

	/**
	 * Value of a license component, given only once the license has passed its check; null
	 * otherwise or when the component is absent. It reads no file.
	 */
	public static synchronized String getImprimaturPropertyValue(String name) {
		// This never triggers a load. Before getImprimatur() has run, or while the license is not
		// validated, every name answers null.
		if (imprimatur == null || !imprimatur.isValidated()) {
			return null;
		}
		return imprimatur.getPropertyValue(name);
	}

	/**
	 * True only when a license is loaded, has passed its check and has not been marked invalid
	 * since.
	 */
	public static synchronized boolean validatePirate() {
		return isValid();
	}

	public static synchronized boolean isValid() {
		// All four must hold. valid defaults to true, so a freshly loaded license also needs
		// isChecked and isValidated from the Imprimatur.
		return valid && imprimatur != null && imprimatur.isChecked() && imprimatur.isValidated();
	}

	public static synchronized void setValid(boolean isValid) {
		valid = isValid;
	}

	public static synchronized String getInvalidReason() {
		return invalidReason;
	}

	/**
	 * A null reason (a rethrown failure whose message was lost) keeps the reason already known.
	 */
	public static synchronized void setInvalidReason(String reason) {
		if (reason != null) {
			invalidReason = reason;
		}
	}

	/**
	 * Drops the license and its state; the next getImprimatur() reads the file again.
	 */
	public static synchronized void clearImprimatur() {
		// valid returns to true so that the next load starts clean; the checked state goes away
		// with the dropped Imprimatur.
		imprimatur = null;
		valid = true;
		invalidReason = null;
	}
}
