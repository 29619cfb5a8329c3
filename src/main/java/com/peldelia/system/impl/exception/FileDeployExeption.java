/*
 * Carries a reason string and an optional cause up to DeployException. message() exposes the
 * inherited getMessage() result under another name.
 */
package com.peldelia.system.impl.exception;

/**
 * 部署文件是抛出异常
 * 
 */
public class FileDeployExeption extends DeployException {
	private static final long serialVersionUID = 2267866342171674794L;

	public FileDeployExeption(String reason) {
		super(reason);
	}

	public FileDeployExeption(String reason, Throwable e) {
		super(reason, e);
	}

	public String message() {
		return super.getMessage();
	}

}
