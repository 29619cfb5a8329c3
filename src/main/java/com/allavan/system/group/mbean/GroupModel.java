/*
 * Keeps one named group's servers in insertion order. It admits only servers whose group name
 * matches and whose type equals the group's, and takes type and version from the first admitted
 * server when they are unset. Lookup, add and remove go by exact server name through getServers.
 * clone gives an independent copy holding cloned servers, and ordering compares names ignoring
 * case.
 */
package com.allavan.system.group.mbean;

import com.allavan.system.TargetEnv;
import com.allavan.system.server.mbean.ServerModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of servers of one type, in the order they were added. When unset, type and
 * version come from the first accepted server. The servers are the same objects as in the
 * domain's server list.
 */
public class GroupModel extends TargetEnv implements Comparable<GroupModel>, Cloneable {
    private static final long serialVersionUID = -5236941637617640357L;

    /**
     * The initial capacity is only a sizing hint, and the list grows as servers are added.
     */
    private List<ServerModel> servers = new ArrayList<ServerModel>(3);

    // 是否为应用服务器集群
    private boolean isCluster;

    private String clusterAdminServerIP;

    private String clusterAdminServerPort;

    public GroupModel() {
    }

    public GroupModel(String name) {
        super(name, true);
    }

    /**
     * The live list.
     */
    public List<ServerModel> getServers() {
        // Recreates the list when the field is null, so every caller, and the other methods that
        // go through here, always gets a list it can add to.
        if (servers == null) {
            servers = new ArrayList<ServerModel>(3);
        }
        return servers;
    }

    public ServerModel getServer(String serverName) {
        for (ServerModel server : getServers()) {
            // The comparison is exact and case-sensitive, and a server with a null name throws
            // NullPointerException here.
            if (server.getName().equals(serverName)) {
                return server;
            }
        }
        return null;
    }

    /**
     * Adds a server that names this group and has the group's type; others are ignored.
     */
    public void addServer(ServerModel server) {
        // acceptServer runs first, so a null server returns before getName is called. A second
        // server with a name already present is ignored, and the first one stays.
        if (!acceptServer(server) || getServer(server.getName()) != null) {
            return;
        }
        // The first admitted server fixes an unset type. For example, if the group has no type and
        // the server's type is tomcat, the group becomes tomcat and later servers of other types
        // are refused.
        if (this.getType() == null) this.setType(server.getType());
        if (this.getVersion() == null) this.setVersion(server.getVersion());
        getServers().add(server);
    }

    private boolean acceptServer(ServerModel server) {
        // The checks run in order: null server, missing or different group name, then type. A
        // group without a type accepts any type.
        if (server == null) return false;
        if (server.getGroupName() == null) return false;
        if (!server.getGroupName().equals(this.getName())) return false;
        if (this.getType() == null) return true;
        return this.getType().equals(server.getType());
    }

    public void removeServer(String serverName) {
        // An unknown name is a no-op. Removal goes by the found object, so only that one entry is
        // removed.
        ServerModel server = getServer(serverName);
        if (server != null) {
            getServers().remove(server);
        }
    }

    public boolean hasServers() {
        return getServers().size() > 0;
    }

    public boolean isCluster() {
        return isCluster;
    }

    public void setCluster(boolean isCluster) {
        this.isCluster = isCluster;
    }

    public String getClusterAdminServerIP() {
        return clusterAdminServerIP;
    }

    public void setClusterAdminServerIP(String clusterAdminServerIP) {
        this.clusterAdminServerIP = clusterAdminServerIP;
    }

    public String getClusterAdminServerPort() {
        return clusterAdminServerPort;
    }

    public void setClusterAdminServerPort(String clusterAdminServerPort) {
        this.clusterAdminServerPort = clusterAdminServerPort;
    }

    public int compareTo(GroupModel o) {
        // Ignores case, so groups "A" and "a" sort as equal, while getServer matches server names
        // case-sensitively. A null name on either side throws NullPointerException.
        return this.getName().compareToIgnoreCase(o.getName());
    }

    /**
     * Copies the group with a clone of each server.
     */
    public GroupModel clone() {
        GroupModel clonedOne;
        try {
            // super.clone copies every field shallowly, including the servers reference, so the
            // list is replaced next.
            clonedOne = (GroupModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable, so it is reported as an internal
            // error instead of a checked exception.
            throw new InternalError(e.toString());
        }
        // The clone gets its own list of cloned servers, so it no longer shares server objects
        // with the original or with the domain's list.
        clonedOne.servers = new ArrayList<ServerModel>(getServers().size());
        for (ServerModel server : getServers()) {
            clonedOne.servers.add(server.clone());
        }
        return clonedOne;
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(this.getName());
        // Example: group g with servers s1 and s2 gives "g(s1,s2)", and a group without servers
        // gives just "g". Reading the servers field directly below is safe because getServers has
        // just ensured it is not null.
        if (getServers().size() > 0) {
            buf.append("(");
            for (int i = 0; i < servers.size(); i++) {
                if (i > 0) buf.append(",");
                buf.append(servers.get(i).getName());
            }
            buf.append(")");
        }
        return buf.toString();
    }
}
