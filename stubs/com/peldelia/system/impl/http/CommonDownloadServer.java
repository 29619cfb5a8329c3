/*
 * Stand-in for the admin web application's common.download servlet, which is not part of this
 * module. It answers POST /<appName>/common.download on loopback with the JDK's HTTP server: the
 * request body is the Java-serialized HashMap that ApplicationHelper.download writes (DownloadFile,
 * Includes, Excludes, ...); the answer is a zip of that file, or of the files of that dir that match
 * the comma-separated Includes and Excludes, taken from a base folder.
 */
package com.peldelia.system.impl.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.DirectoryScanner;

public class CommonDownloadServer {

	private final File baseDir;

	private HttpServer server;

	/**
	 * @param baseDir the folder that DownloadFile paths are relative to
	 */
	public CommonDownloadServer(File baseDir) {
		this.baseDir = baseDir;
	}

	/**
	 * Listens on 127.0.0.1:port (0 picks a free port).
	 */
	public void start(String appName, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/" + appName + "/common.download", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					serve(exchange);
				} catch (Exception e) {
					byte[] msg = String.valueOf(e.getMessage()).getBytes("UTF-8");
					exchange.sendResponseHeaders(404, msg.length);
					exchange.getResponseBody().write(msg);
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
	}

	/**
	 * Usage: CommonDownloadServer &lt;base folder&gt; &lt;port&gt; &lt;app name&gt;; it serves until the JVM ends.
	 */
	public static void main(String[] args) throws IOException {
		CommonDownloadServer server = new CommonDownloadServer(new File(args[0]));
		server.start(args[2], Integer.parseInt(args[1]));
		System.out.println("http://127.0.0.1:" + server.getPort() + "/" + args[2] + "/common.download");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void serve(HttpExchange exchange) throws Exception {
		ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
		in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.HashMap;java.util.Map$Entry;java.lang.String;!*"));
		Map<?, ?> params = (Map<?, ?>) in.readObject();
		String path = (String) params.get("DownloadFile");
		File file = new File(baseDir, path).getCanonicalFile();
		if (!file.toPath().startsWith(baseDir.getCanonicalFile().toPath()) || !file.exists()) {
			throw new IOException(path + " not found");
		}
		exchange.getResponseHeaders().set("Content-Type", "application/zip");
		exchange.sendResponseHeaders(200, 0);
		ZipOutputStream zip = new ZipOutputStream(exchange.getResponseBody());
		if (file.isFile()) {
			add(zip, file.getName(), file);
		} else {
			DirectoryScanner ds = new DirectoryScanner();
			ds.setBasedir(file);
			if (params.get("Includes") != null) {
				ds.setIncludes(((String) params.get("Includes")).split(","));
			}
			if (params.get("Excludes") != null) {
				ds.setExcludes(((String) params.get("Excludes")).split(","));
			}
			ds.scan();
			for (String name : ds.getIncludedFiles()) {
				add(zip, name.replace('\\', '/'), new File(file, name));
			}
		}
		zip.finish();
	}

	private static void add(ZipOutputStream zip, String name, File file) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), zip);
		zip.closeEntry();
	}
}
