package com.peldelia.system.impl.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Http传输中流的拦截处理器.
 * 
 */
public interface IStreamInteceptor {
	/**
	 * 在发送数据请求前进行的处理.
	 * 
	 * @param outputstream
	 *            数据流
	 * @throws IOException
	 */
	public void before(OutputStream outputstream) throws IOException;

	/**
	 * 得到Http返回后进行的处理.
	 * 
	 * @param inputstream
	 *            数据流
	 * @throws IOException
	 */
	public void after(InputStream inputstream) throws IOException;
}
