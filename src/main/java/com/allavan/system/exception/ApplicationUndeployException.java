package com.allavan.system.exception;

public class ApplicationUndeployException extends DeployException {
	private static final long serialVersionUID = -8830125716904413326L;
	private String serverName;
	private String appName;

	public ApplicationUndeployException(String serverName, String appName, String reason, Throwable e) {
		super(reason, e);
		this.serverName = serverName;
		this.appName = appName;
	}

	/**
	 * @see java.lang.Throwable#getMessage()
	 */
	public String getMessage() {
		StringBuffer buf = new StringBuffer("Fails to undeploy application ");
		buf.append(appName);
		buf.append(" on ");
		buf.append(serverName);
		buf.append(super.getInitCauseMessage());
		return buf.toString();
	}
}
