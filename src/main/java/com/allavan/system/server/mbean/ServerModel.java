/*
 * Serializable view of one application server node: its network address, JNDI and admin ports,
 * group name and lifecycle timestamps, on top of the name, type and version kept by TargetEnv.
 * isActive decides liveness by combining the stop and heartbeat timestamps with the domain
 * heartbeat settings read from DomainManager. compareTo orders servers by name ignoring case, and
 * clone builds a copy field by field.
 */
package com.allavan.system.server.mbean;

import com.allavan.system.TargetEnv;
import com.peldelia.system.impl.deploy.DomainManager;

import java.util.Date;

/**
 * 服务器视图对象。可用类别或分组。<br>
 * <h3>相关说明</h3><br>
 * <li>当此类对象表示类别时，ip/jndiPort/adminPort等属性为默认或队列第一个服务器的属性;
 * groupName表示所属分组名称;<br>
 * <li>当此类对象表示分组时，type仅为c/g这两个字母中的一个标记;</li>
 * <br>
 */
public class ServerModel extends TargetEnv implements Comparable<ServerModel>, Cloneable {

	private static final long serialVersionUID = -7320392189064667395L;
	private String ip;
	private int jndiPort;
	/**
	 * Marked transient, so Java serialization skips it and a deserialized copy reads false.
	 */
	private transient boolean isAdminServer = false;
	/**
	 * Stays -1 until setAdminPort is called.
	 */
	private int adminPort = -1;

	private String groupName;

	private Date startupTime;
	private Date stopTime;//最后一次停止时间
	private Date lastActiveTime;//心跳时间

	public ServerModel() {
	}

	public ServerModel(String name) {
		super(name, false);
	}

	/**
	 * 获取服务器所在的IP
	 *
	 * @return IP
	 */
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * 获取JNDI端口号
	 *
	 * @return 端口号
	 */
	public int getJndiPort() {
		return jndiPort;
	}

	public void setJndiPort(int jndiPort) {
		this.jndiPort = jndiPort;
	}

	/**
	 * 是否管理服务器节点
	 *
	 * @return 是否管理节点
	 */
	public boolean isAdminServer() {
		return this.isAdminServer;
	}

	public void setAdminServer(boolean isAdminServer) {
		this.isAdminServer = isAdminServer;
	}

	/**
	 * 获取Admin端口号
	 *
	 * @return 端口号
	 */
	public int getAdminPort() {
		return adminPort;
	}

	public void setAdminPort(int adminPort) {
		this.adminPort = adminPort;
	}

	/**
	 * 获取服务器所在的分组名称
	 *
	 * @return 组名称
	 */
	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * A server named localserver is always active. Any other server is active only if three things
	 * hold: it has a heartbeat time, no stop was recorded after that heartbeat, and the heartbeat
	 * falls within heartBeatInterval times heartBeatTimes seconds of now.
	 */
	public boolean isActive() {
		String serverName = getName();
		if(serverName.equals("localserver")) {
			return true;
		}
		Date activeTime = getLastActiveTime();
		Date current = new Date();
		if(activeTime == null) {
			return false;
		}

		long activeTimeNum = activeTime.getTime();
		int heartBeatInterval = DomainManager.getDomain().getHeartBeatInterval();
		int heartBeatTimes = DomainManager.getDomain().getHeartBeatTimes();
		// The window is in milliseconds. For example, an interval of 10 with times of 3 gives
		// 10*3*1000 = 30000, so a heartbeat 31 seconds old counts as inactive.
		long intervalTimeNum = heartBeatInterval * heartBeatTimes * 1000;

		//若服务器从未停止过
		if (null == getStopTime()) {
			long nowTimeNum = System.currentTimeMillis();
			if (nowTimeNum - activeTimeNum > intervalTimeNum) {
				return false;
			}

			return true;
		}


		Date stopTime = getStopTime();
		// A stop recorded after the last heartbeat makes the server inactive, however recent that
		// heartbeat is.
		if (stopTime.after(activeTime)) {
			return false;
		}

		long nowTimeNum = current.getTime();
		if(nowTimeNum - activeTimeNum > intervalTimeNum) {
			return false;
		}
		return true;
	}

	public Date getStartupTime() {
        return startupTime;
	}

	public void setStartupTime(Date startupTime) {
        Date tmpDate = startupTime;
		this.startupTime = tmpDate;
	}

	/**
	 * Compares names ignoring case, so "Node2" and "node2" compare as equal.
	 */
	public int compareTo(ServerModel o) {
		return this.getName().compareToIgnoreCase(o.getName());
	}

	public Date getLastActiveTime() {
		return lastActiveTime;
	}

	public void setLastActiveTime(Date lastActiveTime) {
		this.lastActiveTime = lastActiveTime;
	}

	/**
	 * Builds the copy through the name constructor and the setters instead of Object.clone. The
	 * Date fields are shared with the original, since the setters store the reference they are
	 * given.
	 */
	public ServerModel clone() {
		ServerModel clonedOne = new ServerModel(this.getName());
		clonedOne.setIp(this.ip);
		clonedOne.setJndiPort(this.jndiPort);
		clonedOne.setType(this.getType());
		clonedOne.setVersion(this.getVersion());
		clonedOne.setAdminServer(this.isAdminServer);
		clonedOne.setAdminPort(this.adminPort);
		clonedOne.setGroupName(this.groupName);
		clonedOne.setStartupTime(this.startupTime);
		clonedOne.setStopTime(this.stopTime);
		clonedOne.setLastActiveTime(this.lastActiveTime);

		return clonedOne;
	}

	public Date getStopTime() {
		return stopTime;
	}

	public void setStopTime(Date stopTime) {
		this.stopTime = stopTime;
	}

	public String toString() {
		return getName() + ":" + getIp();
	}

	/**
	 * Always reports a single server, never a group.
	 */
	public boolean isGroup() {
		return false;
	}
}
