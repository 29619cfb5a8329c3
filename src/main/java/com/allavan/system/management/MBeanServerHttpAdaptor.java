/*
 * Serves an HTML listing of one MBeanServer's MBeans through the JDK's HttpServer. start binds the
 * server with a single handler on "/", which sends each request through serve to listMBeans or
 * showMBean, and stop shuts it down. start and stop are synchronized, and the server field is the
 * only state, so a second start, or a stop without a start, throws. Every name, type and value
 * written into the page goes through StringHelper.escapeXml, and links carry URL-encoded
 * ObjectNames that queryValue decodes.
 */
package com.allavan.system.management;

import com.peldelia.ext.system.helper.StringHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * A small read-only HTML view of the MBeans of one MBeanServer, served by the JDK's HTTP server:
 * "/" lists the ObjectNames, "/mbean?name=&lt;ObjectName&gt;" shows one MBean's attributes and operations.
 */
public class MBeanServerHttpAdaptor {

	private final MBeanServer mbeanServer;
	private String host;
	private int port;
	private HttpServer server;

	public MBeanServerHttpAdaptor(MBeanServer mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public synchronized void start() throws Exception {
		if (server != null) {
			throw new InstanceAlreadyExistsException("HTTP adaptor already started on " + host + ":" + port);
		}
		// A null host binds the wildcard address, so the adaptor answers on every local interface.
		InetSocketAddress address = host == null ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
		// A backlog of 0 lets the system choose its default queue length.
		HttpServer s = HttpServer.create(address, 0);
		// The "/" context receives every path, so serve itself decides which paths get a 404.
		s.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		s.start();
		server = s;
	}

	public synchronized void stop() throws Exception {
		if (server == null) {
			throw new InstanceNotFoundException("HTTP adaptor not started");
		}
		// A delay of 0 stops at once without waiting for exchanges still running.
		server.stop(0);
		server = null;
	}

	private void serve(HttpExchange exchange) throws IOException {
		// The status is collected while the page is built, because the headers can be sent only
		// once, after the body's length is known.
		int status = 200;
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>MBeans</title></head><body>");
		try {
			String path = exchange.getRequestURI().getPath();
			if ("/".equals(path)) {
				listMBeans(html);
			} else if ("/mbean".equals(path)) {
				// A missing name parameter yields an empty string. A malformed name throws
				// MalformedObjectNameException, which is answered with 400.
				showMBean(html, new ObjectName(queryValue(exchange.getRequestURI().getRawQuery(), "name")));
			} else {
				status = 404;
				html.append("Not found");
			}
		} catch (Exception e) {
			// An unknown MBean gives 404, and any other failure gives 400. The exception text is
			// escaped before it is added to the page.
			status = e instanceof InstanceNotFoundException ? 404 : 400;
			html.append(StringHelper.escapeXml(String.valueOf(e)));
		}
		html.append("</body></html>");
		// The length given to sendResponseHeaders is counted in UTF-8 bytes, not characters, so
		// non-ASCII names are not cut short.
		byte[] body = html.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		try {
			out.write(body);
		} finally {
			// Closing the response body ends the exchange, even when the write fails.
			out.close();
		}
	}

	private void listMBeans(StringBuilder html) {
		// The TreeSet sorts by ObjectName's natural ordering, so the list comes out in a stable
		// order.
		Set<ObjectName> names = new TreeSet<ObjectName>(mbeanServer.queryNames(null, null));
		html.append("<h1>MBeans</h1><ul>");
		for (ObjectName name : names) {
			// The link's name is URL-encoded for the query string and XML-escaped for the visible
			// text, so commas, quotes or ampersands in an ObjectName survive both.
			html.append("<li><a href=\"/mbean?name=")
					.append(URLEncoder.encode(name.toString(), StandardCharsets.UTF_8)).append("\">")
					.append(StringHelper.escapeXml(name.toString())).append("</a></li>");
		}
		html.append("</ul>");
	}

	private void showMBean(StringBuilder html, ObjectName name) throws Exception {
		MBeanInfo info = mbeanServer.getMBeanInfo(name);
		html.append("<h1>").append(StringHelper.escapeXml(name.toString())).append("</h1><p>")
				.append(StringHelper.escapeXml(info.getClassName())).append("</p><h2>Attributes</h2><table border=\"1\">");
		for (MBeanAttributeInfo attr : info.getAttributes()) {
			String value;
			try {
				// Write-only attributes show an empty cell, and a failing getter shows its
				// exception text instead, so one bad attribute does not fail the whole page.
				value = attr.isReadable() ? String.valueOf(mbeanServer.getAttribute(name, attr.getName())) : "";
			} catch (Exception e) {
				value = String.valueOf(e);
			}
			html.append("<tr><td>").append(StringHelper.escapeXml(attr.getName())).append("</td><td>").append(StringHelper.escapeXml(attr.getType()))
					.append("</td><td>").append(StringHelper.escapeXml(value)).append("</td></tr>");
		}
		html.append("</table><h2>Operations</h2><ul>");
		for (MBeanOperationInfo op : info.getOperations()) {
			html.append("<li>").append(StringHelper.escapeXml(op.getReturnType())).append(" ").append(StringHelper.escapeXml(op.getName())).append("(");
			MBeanParameterInfo[] params = op.getSignature();
			for (int i = 0; i < params.length; i++) {
				// Only parameter types are listed, separated by ", ", so a two-argument operation
				// reads "void op(int, java.lang.String)".
				html.append(i > 0 ? ", " : "").append(StringHelper.escapeXml(params[i].getType()));
			}
			html.append(")</li>");
		}
		html.append("</ul><p><a href=\"/\">MBeans</a></p>");
	}

	private static String queryValue(String query, String key) {
		if (query != null) {
			// Splits the raw query before decoding, so an encoded "&" or "=" inside a value does
			// not split it. For example, "name=eos%3Atype%3Dconnector%2Cname%3Drmi" gives
			// "eos:type=connector,name=rmi".
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				// eq > 0 skips pairs with no "=" or with an empty key. The first matching key
				// wins, and a missing key falls through to "".
				if (eq > 0 && key.equals(pair.substring(0, eq))) {
					return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				}
			}
		}
		return "";
	}
}
