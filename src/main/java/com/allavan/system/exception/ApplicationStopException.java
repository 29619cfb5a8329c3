package com.allavan.system.exception;

public class ApplicationStopException extends DeployException {
	private static final long serialVersionUID = -4620839176521094078L;
	private String serverName;
	private String appName;

	public ApplicationStopException(String serverName, String appName, String reason, Throwable e) {
		super(reason, e);
		this.serverName = serverName;
		this.appName = appName;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to stop application ");
		buf.append(appName);
		buf.append(" on ");
		buf.append(serverName);
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
