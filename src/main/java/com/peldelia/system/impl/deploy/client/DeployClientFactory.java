/*
 * Picks a DeployClient implementation by a case-sensitive suffix test on the server type, trying
 * tomcat, websphere, weblogic and jboss in that order. For example, "jboss" or "my-jboss" give a
 * JBossClient, and an unknown type gives null.
 */
package com.peldelia.system.impl.deploy.client;

public class DeployClientFactory
{
	public DeployClientFactory()
	{
	}
	
	/**
	 * @param serverType
	 *        应用服务器类型
	 * @return 对应的代理客户端
	 */
	public static DeployClient getDeployClient(String serverType)
	{
		DeployClient client = null;
		// serverType must not be null, because endsWith on null throws NullPointerException.
		if (serverType.endsWith("tomcat"))
		{
			client = new TomcatClient();
		}
		else if (serverType.endsWith("websphere"))
		{
			client = new WebsphereClient();
		}
		else if (serverType.endsWith("weblogic"))
		{
			client = new WebLogicClient();
		}
		else if (serverType.endsWith("jboss"))
		{
			client = new JBossClient();
		}
		return client;
	}
	
	/**
	 * @param serverType
	 *        应用服务器类型
	 * @param isOnline
	 *        是否在线
	 * @return 对应的代理客户端
	 */
	public static DeployClient getDeployClient(String serverType,
			boolean isOnline)
	{
		DeployClient client = null;
		if (serverType.endsWith("tomcat"))
		{
			client = new TomcatClient();
		}
		else if (serverType.endsWith("websphere"))
		{
			client = new WebsphereClient();
		}
		else if (serverType.endsWith("weblogic"))
		{
			client = new WebLogicClient(isOnline);
		}
		else if (serverType.endsWith("jboss"))
		{
			client = new JBossClient();
		}
		
		// WebLogicClient also gets the flag in its constructor; a null client skips setOnline.
		if (client != null)
		{
			client.setOnline(isOnline);
		}
		return client;
	}
	
}
