package com.allavan.system.exception;

public class ApplicationStartException extends DeployException {
	private static final long serialVersionUID = 1748260953370482157L;
	private String serverName;
	private String appName;

	public ApplicationStartException(String serverName, String appName, String reason, Throwable e) {
		super(reason, e);
		this.serverName = serverName;
		this.appName = appName;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to start application ");
		buf.append(appName);
		buf.append(" on ");
		buf.append(serverName);
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
