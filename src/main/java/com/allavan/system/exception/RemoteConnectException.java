/*
 * Reports a failed connection to a remote endpoint. It keeps the host and port so that
 * getMessage() can name them ahead of the cause's message.
 */
package com.allavan.system.exception;

/**
 * Exception thrown when can not connect to remote server.
 * */
public class RemoteConnectException extends CommonException {
	private static final long serialVersionUID = 1466118757022852616L;
	/**
	 * Set once by the constructor and read only by getMessage().
	 */
	private String ip;
	private int port;

	public RemoteConnectException(String ip, int port, Throwable e) {
		super(e);
		this.ip = ip;
		this.port = port;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		// Builds "Can not connect to remote server <ip>:<port> " followed by the text from
		// getInitCauseMessage().
		StringBuffer buf = new StringBuffer();
		buf.append("Can not connect to remote server ");
		buf.append(this.ip);
		buf.append(":");
		buf.append(this.port);
		buf.append(" ");
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
