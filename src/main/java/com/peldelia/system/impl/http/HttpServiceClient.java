/*
 * Opens a URL connection for one request/response exchange: an IStreamInteceptor writes the
 * request body into the connection's output stream, then reads the response stream. A blank URL or
 * a null interceptor makes transport return without connecting. Any failure during the exchange is
 * rethrown as SystemServiceException carrying the URL, and both streams are closed afterwards with
 * close errors ignored.
 */
package com.peldelia.system.impl.http;

import com.allavan.system.utility.StringUtil;
import com.allavan.system.exception.SystemServiceException;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpServiceClient {

	public static void transport(String httpUrl, IStreamInteceptor interceptor) throws MalformedURLException, IOException {
		if (StringUtil.isNullOrBlank(httpUrl) || null == interceptor) {
			return;
		}
		
		URLConnection conn = null;
		DataOutputStream dataOut = null;
		InputStream in = null;
		try {
			conn = new URL(httpUrl).openConnection();
			conn.setUseCaches(true);
			// 发送POST请求，增加之前输出的默认处理
			conn.setDoOutput(true);
			conn.setDoInput(true);

			// 设置请求头
			conn.setRequestProperty("Content-type", "application/octet-stream");

			// 设置输出流的相关属性
			dataOut = new DataOutputStream(conn.getOutputStream());
			
			// 输出之前处理
			interceptor.before(dataOut);

			// 开始远程调用
			dataOut.flush();

			// 拿到响应值
			in = conn.getInputStream();

			// 处理返回值
			interceptor.after(in);
		} catch (Exception e) {
			throw new SystemServiceException(httpUrl, e);
		} finally {
			try {
				if (null != dataOut) {
					dataOut.close();
				}
			} catch (IOException e) {
				// ignore
			}
			// Each stream is closed in its own try, so a failure closing the output stream does
			// not stop the input stream from being closed.
			try {
				if (null != in) {
					in.close();
				}
			} catch (IOException e) {
				// ignore
			}
		}
	}

}
