package com.allavan.system.exception;

public class ApplicationDeployException extends DeployException {
	private static final long serialVersionUID = 3165508844020117693L;
	private String serverName;
	private String appName;

	public ApplicationDeployException(String serverName, String appName, String reason, Throwable e) {
		super(reason, e);
		this.serverName = serverName;
		this.appName = appName;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to deploy application ");
		buf.append(appName);
		buf.append(" on ");
		buf.append(serverName);
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
