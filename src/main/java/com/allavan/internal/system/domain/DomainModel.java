/*
 * Holds a domain's configuration: standalone servers and groups (each with its own servers) keyed
 * by name, plus the admin server address, monitoring settings and a change timestamp. addServer
 * keeps server names unique across standalone and grouped servers, and it routes each server by
 * its group name. XML conversion goes through one shared, lazily built XStream. The maps are
 * omitted from the XML, so toXml copies them into the servers and groups lists, and fromXml
 * rebuilds the maps from those lists. clone copies servers and groups deeply, and isMoreNew
 * compares timestamps so a manager can decide whether to replace a held domain.
 */
package com.allavan.internal.system.domain;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.ArrayTypePermission;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Domain 元素的映射类
 */

public class DomainModel implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private String name = "EOSDomain"; 

    /**
     * Holds servers whose group name is null, keyed by server name; grouped servers live only
     * inside their GroupModel.
     */
    private Map<String, ServerModel> standAloneServerMap = new HashMap<String, ServerModel>();
    private Map<String, GroupModel> groupMap = new HashMap<String, GroupModel>();
    /**
     * Compared by isMoreNew and set by updateTimestamp; destory resets it to 0, which makes any
     * stamped model count as newer.
     */
    private long timestamp = 0l;//上次变更domain model内容的时间
    private long interval = 0l;//监测周期 
    private int timeout = 0;//超时时间
    private String adminServerIP;
    private int adminServerPort;
    private String adminAppName;
    
    /**
     * Returns a new list, so callers may change it without touching the map; the order follows
     * HashMap iteration.
     */
    public List<GroupModel> getGroups() {
        List<GroupModel> list = new ArrayList<GroupModel>();
        list.addAll(groupMap.values());
        return list;
    }

    /**
     * Standalone servers come first, then each group's servers; null group entries are skipped.
     */
    public List<ServerModel> getServers() {
        List<ServerModel> list = new ArrayList<ServerModel>();
        list.addAll(standAloneServerMap.values());
        for(GroupModel group : groupMap.values()) {
            if(group==null) continue;
            list.addAll(group.getServers());
        }
        return list;
    }

    public List<ServerModel> getStandAloneServers() {
        List<ServerModel> list = new ArrayList<ServerModel>();
        list.addAll(standAloneServerMap.values());
        return list;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GroupModel getGroup(String name) {
        return groupMap.get(name);
    }
    
    /**
     * 根据server名字返回Server实例
     * @param serverName
     * @return
     */
    public ServerModel getServer(String serverName) {
        // Standalone servers are checked before groups, and among groups the first one in map
        // order that holds the name wins.
        if(standAloneServerMap.get(serverName)!=null) {
            return standAloneServerMap.get(serverName);
        }
        
        for(GroupModel group : getGroups()) {
            if(group.getServer(serverName) != null) {
                return group.getServer(serverName);
            }
        }
        return null;        
    }

    /**
     * Matching lower-cases both sides, so "Srv1" and "srv1" count as the same name.
     */
    public boolean hasServerIgnorCase(String serverName) {
        for(ServerModel server : getServers() ) {
            if(server.getName().toLowerCase().equals(serverName.toLowerCase())) {
                return true;
            }
        }
        return false;
    }
    
    public boolean hasGroupIgnorCase(String name) {
        for(GroupModel group : getGroups()) {
            if(group.getName().toLowerCase().equals(name.toLowerCase()))
                return true;
        }
        return false;
    }
    
    /**
     * @param group
     */
    public void addGroup(GroupModel group) {
        // Groups are keyed case-sensitively; a group whose name is already present is ignored, so
        // the first one added is kept.
        if(group==null || group.getName()==null) return;
        if(groupMap.get(group.getName())!=null) return;
        groupMap.put(group.getName(), group);
    }

    public void removeGroup(String groupName) {
        if(groupName==null) return;
        // Removing a group also drops its servers from getServers and getServer.
        if(groupMap.get(groupName)==null) return;
        groupMap.remove(groupName);
    }
    
    /**
     * @param server
     */
    public void addServer(ServerModel server) {
        // A server is not added if its name is already used by a standalone server or by any
        // group, so a server name refers to at most one entry.
        if(server==null) return;
        
        //全局找是否有此名字的Server，如果有，不添加
        if(standAloneServerMap.get(server.getName())!=null) return;
        for(GroupModel group : getGroups()) {
            if(group.getServer(server.getName()) != null) {
               return;
            }
        }
        
        // A null group name makes the server standalone; otherwise it goes into the named group.
        if(server.getGroupName() == null) {
            standAloneServerMap.put(server.getName(), server);
        } else {
            GroupModel group = groupMap.get(server.getGroupName());
            if(group==null) {
                // The new group takes its type and version from the server, so the server passes
                // GroupModel's acceptServer check. An existing group whose type differs from the
                // server's rejects the server, and the server is then not added at all.
                group = new GroupModel(server.getGroupName());
                group.setType(server.getType());
                group.setVersion(server.getVersion());
                groupMap.put(group.getName(), group);
            }
            group.addServer(server);
        }
    }

    /**
     * 删除服务器
     * @param serverName
     */
    public void removeServer(String serverName) {
        if(serverName==null) return;
        // Standalone servers are removed first; otherwise only the first group holding the name
        // loses it, and that group stays even if it becomes empty.
        if(standAloneServerMap.get(serverName)!=null) {
            standAloneServerMap.remove(serverName);
            return;
        }
        for(GroupModel group : groupMap.values()) {
            if(group==null) continue;
            if(group.getServer(serverName)==null) continue;
            group.removeServer(serverName);
            return;
        }
        
    }

    /**
     * 比较两个domain哪个抽象得更新
     * @param other
     * @return
     */
    public boolean isMoreNew(DomainModel other) {
        // A null other counts as older, so any model is newer than no model.
        if(other==null) return true;
        return this.timestamp>other.timestamp;
    }
    
    /**
     * Scalar fields are copied by super.clone, and then both maps are rebuilt with cloned servers
     * and groups, so editing the clone's servers leaves this model's servers unchanged.
     */
    public DomainModel clone()
    {
        DomainModel clonedOne = null;
        try {
            clonedOne = (DomainModel)super.clone();
        } catch(CloneNotSupportedException e) {
            //ignore
        }
        
        //deep copy
        clonedOne.standAloneServerMap = new HashMap<String, ServerModel>();
        for(ServerModel server : this.standAloneServerMap.values()) {
            clonedOne.standAloneServerMap.put(server.getName(), server.clone());
        }
        
        clonedOne.groupMap = new HashMap<String, GroupModel>();
        for(GroupModel group : this.groupMap.values()) {
            clonedOne.groupMap.put(group.getName(), group.clone());
        }
        
        return clonedOne;
    }

    public void updateTimestamp() {
        // Uses the current time in milliseconds, which makes this model newer in isMoreNew than
        // any model stamped earlier.
        this.timestamp= System.currentTimeMillis();
    }
    
    public long getTimestamp() {
        return timestamp;
    }

    public String getAdminServerIP() {
        return adminServerIP;
    }

    /**
     * @param adminServerIP
     */
    public void setAdminServerIP(String adminServerIP) {
        this.adminServerIP = adminServerIP;
    }

    public int getAdminServerPort() {
        return adminServerPort;
    }

    /**
     * @param adminServerPort
     */
    public void setAdminServerPort(int adminServerPort) {
        this.adminServerPort = adminServerPort;
    }

    public String getAdminAppName() {
        return adminAppName;
    }

    /**
     * @param adminAppName
     */
    public void setAdminAppName(String adminAppName) {
        this.adminAppName = adminAppName;
    }

    /**
     * @return 监测周期
     */
    public long getInterval() {
        return interval;
    }


    public void setInterval(long interval) {
        this.interval = interval;
    }

    /**
     * @return 超时时间
     */
    public int getTimeout() {
        return timeout;
    }

    /**
     * @param timeout 超时时间
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    
    public String toString() {
        // Produces the full XML form, so the call also refills the servers and groups lists as a
        // side effect.
        return toXml();
    }
    
    public void destory() {
        // Clears both maps and both stream lists and resets the admin fields and the timestamp.
        // name, interval and timeout keep their values.
        servers.clear();
        this.groups.clear();
        this.standAloneServerMap.clear();
        this.groupMap.clear();
        this.adminServerIP=null;
        this.adminServerPort=0;
        this.adminAppName=null;
        this.timestamp=0l;
    }
    // for stream
    private List<ServerModel> servers = new ArrayList<ServerModel>(1);
    /**
     * These lists carry content only during XML conversion: toXml fills them from the maps, and
     * fromXml drains them back into the maps and then clears them.
     */
    private List<GroupModel> groups = new ArrayList<GroupModel>(1); 

    
    public static DomainModel fromXml(Reader reader)
    {
        if(reader==null) {
            throw new IllegalArgumentException("reader is null!");
        }
        
        // The cast fails with ClassCastException if the XML root is not a domain element.
        DomainModel domain = (DomainModel)getXStream().fromXML(reader);
        
        // The maps are omitted from the XML, so after reading they may be null and are recreated
        // here before the lists are copied in.
        if(domain.standAloneServerMap==null) domain.standAloneServerMap = new HashMap<String, ServerModel>();
        if(domain.groupMap==null) domain.groupMap = new HashMap<String, GroupModel>();
        
        // If the XML repeats a server or group name, the later entry replaces the earlier one in
        // the map.
        for(ServerModel server : domain.servers) {
            domain.standAloneServerMap.put(server.getName(), server);
        }
        
        for(GroupModel group : domain.groups) {
            domain.groupMap.put(group.getName(), group);
        }
        
        domain.servers.clear();
        domain.groups.clear();
        
        // Each group then rebuilds its own server map from its own list.
        for(GroupModel group : domain.groupMap.values()) {
            if(group==null) continue;
            group.initAfterDeserialize();
        }
        
        return domain;
    }
    
    public String toXml() {
           
        servers.clear();
        servers.addAll(standAloneServerMap.values());
        groups.clear();
        groups.addAll(groupMap.values());

        for(GroupModel group : groups) {
            if(group==null) continue;
            // Each group copies its server map into its own list, because the maps are omitted
            // from the XML and only the lists are written.
            group.initBeforeSerialize();
        }
        
        return getXStream().toXML(this);
    }
    
    private static XStream stream;
    private static XStream getXStream()
    {
        // Built once and shared by every toXml and fromXml call.
        if(stream==null ) {
            stream = new XStream(new DomDriver());
            // All types are denied first. Only null, primitives, arrays, collections, maps,
            // String, Date and the three model classes are then allowed, so XML naming any other
            // type is rejected.
            stream.addPermission(NoTypePermission.NONE);
            stream.addPermission(NullPermission.NULL);
            stream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            stream.addPermission(ArrayTypePermission.ARRAYS);
            stream.allowTypeHierarchy(Collection.class);
            stream.allowTypeHierarchy(Map.class);
            stream.allowTypes(new Class[] {
                String.class, Date.class,
                DomainModel.class, ServerModel.class, GroupModel.class
            });
            // These aliases set the element names domain, server and group, and the XML format
            // depends on them.
            stream.alias("domain", DomainModel.class);
            stream.alias("server", ServerModel.class);
            stream.alias("group", GroupModel.class);
            
            // Scalar fields are written as attributes rather than child elements; a field is
            // matched by name and type in any class.
            stream.useAttributeFor("timestamp", long.class);
            stream.useAttributeFor("interval", long.class);
            stream.useAttributeFor("timeout", int.class);
            stream.useAttributeFor("adminAppName", String.class);
            stream.useAttributeFor("adminServerIP", String.class);
            stream.useAttributeFor("adminServerPort", int.class);
            
            stream.useAttributeFor("name", String.class);
            stream.useAttributeFor("type", String.class);
            stream.useAttributeFor("version", String.class);
            stream.useAttributeFor("groupName", String.class);
            
            stream.useAttributeFor("ip", String.class);
            stream.useAttributeFor("adminPort", int.class);
            stream.useAttributeFor("jndiPort", int.class);
            stream.useAttributeFor("httpPort", int.class);
            stream.useAttributeFor("jmxUsername", String.class);
            stream.useAttributeFor("jmxPassword", String.class);
            stream.useAttributeFor("appName", String.class);
            stream.useAttributeFor("isSynchronized", boolean.class);
            
            // Runtime state (the admin flag, start and stop times, active and status) is not
            // persisted, so it reads back as the field defaults or null.
            stream.omitField(ServerModel.class, "isAdminServer");

            
            stream.omitField(ServerModel.class, "startupTime");
            stream.omitField(ServerModel.class, "stopTime");
            stream.omitField(ServerModel.class, "active");
            stream.omitField(ServerModel.class, "status");
            
            // The maps are left out because the servers and groups lists carry their content; the
            // flag is left out so each read starts with it false.
            stream.omitField(GroupModel.class, "serverMap");
            stream.omitField(GroupModel.class, "isInitAfterDeserializeFlag");
            
            stream.omitField(DomainModel.class, "standAloneServerMap");
            stream.omitField(DomainModel.class, "groupMap");
        }
        return stream;
    }

}
