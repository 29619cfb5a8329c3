/*
 * Status of a server-level operation that can wrap the status of an application-level one. Setting
 * the app status copies its OK, processed and restart flags into this object, and the message
 * getters fall back to the app messages or append them.
 */
package com.allavan.system.server.mbean;

import com.allavan.system.BaseOprStatus;
import com.allavan.system.application.mbean.AppOprStatusModel;

public class ServerOprStatusModel extends BaseOprStatus {

	private static final long serialVersionUID = 1891725557418016120L;

	//并不是所有的应用服务器都要支持应用的部分，例如管理类服务器
	private AppOprStatusModel appStatus;


	public ServerOprStatusModel(String name) {
		this.setName(name);
	}

	public ServerOprStatusModel() {
	}

	public AppOprStatusModel getAppStatus() {
		return appStatus;
	}

	/**
	 * appStatus must not be null here, because its flags are read at once.
	 */
	public void setAppStatus(AppOprStatusModel appStatus) {
		this.appStatus = appStatus;

		super.setOK(appStatus.isOK());
		super.setProcessed(appStatus.isProcessed());
		super.setNeedRestartApp(appStatus.isNeedRestartApp());
	}

	public boolean isOK() {
		return super.isOK();
	}

	/**
	 * 本次操作是否将导致应用重启
	 * @return 是否需要重启
	 */
	public boolean isNeedRestartApp() {
		// Re-reads the flag on every call, so changes made to the wrapped status after
		// setAppStatus still show.
		if(appStatus != null) {
			this.setNeedRestartApp(appStatus.isNeedRestartApp());
		}
		return super.isNeedRestartApp();
	}

	public String getMessage() {
		if(super.getMessage() != null) {
			return super.getMessage();
		}
		if(appStatus == null) {
			return null;
		}
		return appStatus.getMessage();
	}

	public String getAllMessages() {
		String localMessage = super.getAllMessages();

		if(appStatus == null) {
			return localMessage;
		}


		StringBuffer buf = new StringBuffer(localMessage);

		// For example, local "disk full" plus app "shop" with "deploy failed" gives "disk full
		// [shop] deploy failed".
		if(localMessage.length() > 0) {
			buf.append(" ");
		}
		String appMessage = appStatus.getAllMessages();
		if(appMessage != null && appMessage.length() > 0) {
			if(appStatus.getName() != null) {
				buf.append("[");
				buf.append(appStatus.getName());
				buf.append("] ");
			}

			buf.append(appMessage);
		}

		return buf.toString();
	}
}
