/*
 * Describes one server: its address and ports, group membership, JMX credentials, app name and
 * runtime state such as active, status, start and stop times and the admin flag. DomainModel's
 * XStream setup leaves the runtime fields out of the XML, and isAdminServer is also transient for
 * Java serialization. compareTo orders servers by appName, then ip, then adminPort. clone is
 * shallow, so the clone and the original share the same Date objects.
 */
package com.allavan.internal.system.domain;

import com.allavan.system.TargetEnv;

import java.util.Date;

public class ServerModel extends TargetEnv implements Comparable<ServerModel>, Cloneable{
    private static final long serialVersionUID = -7320392189064667395L;

    private String ip;
    private int jndiPort;
    private int httpPort;
    private transient boolean isAdminServer = false;
    /**
     * -1 is the default until a port is set.
     */
    private int adminPort = -1;
    /**
     * A null value makes DomainModel.addServer store the server as standalone; otherwise it names
     * the group the server joins.
     */
    private String groupName;
    private Date startupTime;
    private Date stopTime;
    private boolean active = false;   
    private String jmxUsername = null;
    private String jmxPassword = null;
    private String appName = null;
    private boolean isSynchronized = true;
    /**
     * Starts as an empty string and is omitted from the XML, so it is not kept across a save and
     * reload.
     */
    private String status = ""; //保存服务器状态

    public String getStatus() {
        return status;
    }

    /**
     * @param status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public ServerModel()
    {
    }
    
    public ServerModel(String name)
    {
        super(name,false);
    }
    
    public String getIp() {
        return ip;
    }


    public void setIp(String ip) {
        this.ip = ip;
    }


    public int getJndiPort() {
        return jndiPort;
    }


    public void setJndiPort(int jndiPort) {
        this.jndiPort = jndiPort;
    }

    public boolean isAdminServer() {
        return isAdminServer;
    }

    public void setAdminServer(boolean isAdminServer) {
        this.isAdminServer = isAdminServer;
    }

    public int getAdminPort() {
        return adminPort;
    }

    public void setAdminPort(int adminPort) {
        this.adminPort = adminPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
    
    public void setActive(boolean active)
    {
        this.active = active;
    }
    
    public boolean isActive() {
        return active;
    }
    

    public Date getStartupTime() {
        return this.startupTime;
    }
   
    public void setStartupTime(Date startupTime) {
        // The given Date object is stored as is, so later changes to it are visible through
        // getStartupTime.
        Date tmpDate = startupTime;
        this.startupTime = tmpDate;
    }
    

    public int compareTo(ServerModel o) {    
        
        // The fields are compared in turn. For equal appName and ip, adminPorts 6200 and 6201 give
        // -1. A null appName or ip on this side skips that step.
        int com1 = 0;

        if(appName!=null)
            com1 = appName.compareTo(o.appName);
        if(com1 == 0 && ip!=null)
            com1=ip.compareTo(o.ip);
        if(com1 == 0 )
            com1 = adminPort-o.adminPort;
        return com1;
    }
    
    public ServerModel clone()
    {
        ServerModel clonedOne = null;
        try {
            // Object.clone copies every field, so the Date fields refer to the same objects as in
            // the original.
            clonedOne = (ServerModel)super.clone();
        } catch(CloneNotSupportedException e) {
            //ignore
        }
        
        return clonedOne;
    }

    public Date getStopTime() {
        return stopTime;
    }

    public void setStopTime(Date stopTime) {
        this.stopTime = stopTime;
    }

    public String toString() {
        // Gives for example "g1:app(h1:6200)"; without a group name the prefix is dropped, and
        // null fields print as "null".
        StringBuilder buf = new StringBuilder();
        if(getGroupName()!=null) buf.append(getGroupName()).append(':');
        buf.append(getAppName());
        buf.append('(').append(getIp()).append(':').append(getAdminPort()).append(')');
        return buf.toString();
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    public String getJmxPassword() {
        return jmxPassword;
    }

    public void setJmxPassword(String jmxPassword) {
        this.jmxPassword = jmxPassword;
    }

    public String getJmxUsername() {
        return jmxUsername;
    }

    public void setJmxUsername(String jmxUsername) {
        this.jmxUsername = jmxUsername;
    }

    public String getAppName() {
        return appName;
    }

    /**
     * @param appName
     */
    public void setAppName(String appName) {
        this.appName = appName;
    }

    /**
     * Defaults to true and is written as an XML attribute.
     */
    public boolean isSynchronized() {
        return isSynchronized;
    }
    
    /**
     * @param isSynchronized
     */
    public void setSynchronized(boolean isSynchronized) {
        this.isSynchronized = isSynchronized;
    }
    
}
