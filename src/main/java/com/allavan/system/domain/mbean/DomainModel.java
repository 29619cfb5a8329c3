/*
 * Keeps the domain topology in memory: one list of every server, one list of groups, and the
 * heartbeat and synchronization settings. Lookups match names case-sensitively, and the add
 * methods skip a name that is already present. A grouped server is meant to be the very same
 * object in both lists. updateServer and clone keep that true, whereas addServer and removeServer
 * touch only the domain list. No method here calls updateTimestamp, so callers stamp changes
 * themselves.
 */
package com.allavan.system.domain.mbean;

import com.allavan.system.group.mbean.GroupModel;
import com.allavan.system.server.mbean.ServerModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Domain 拓扑 (domain.xml, root eos-domain): every server, and the groups. A grouped server is the
 * same object in the server list and in its group's list; the domain does not manage group
 * membership itself (callers add or remove the server in its group).
 */
public class DomainModel implements Serializable, Cloneable {
    private static final long serialVersionUID = -2195716862512498420L;

    private String name = "EOSDomain";

    // 心跳周期 (秒)
    private int heartBeatInterval = 10;

    // 心跳失败次数, 超过后视为不活动
    private int heartBeatTimes = 3;

    // 同步周期 (秒)
    private int synchronizingInterval = 60;

    // 上次变更domain内容的时间
    private long timestamp;

    /**
     * Holds every server, grouped ones included. getStandAloneServers tells them apart by each
     * server's group name.
     */
    private List<ServerModel> servers = new ArrayList<ServerModel>();

    private List<GroupModel> groups = new ArrayList<GroupModel>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * All servers, standalone and grouped (the live list).
     */
    public List<ServerModel> getServers() {
        if (servers == null) {
            servers = new ArrayList<ServerModel>();
        }
        return servers;
    }

    /**
     * A new list of the servers that belong to no group.
     */
    public List<ServerModel> getStandAloneServers() {
        List<ServerModel> list = new ArrayList<ServerModel>();
        for (ServerModel server : getServers()) {
            // A null group name is what marks a server as standalone.
            if (server.getGroupName() == null) {
                list.add(server);
            }
        }
        return list;
    }

    /**
     * The live list.
     */
    public List<GroupModel> getGroups() {
        if (groups == null) {
            groups = new ArrayList<GroupModel>();
        }
        return groups;
    }

    public ServerModel getServer(String serverName) {
        for (ServerModel server : getServers()) {
            if (server.getName().equals(serverName)) {
                return server;
            }
        }
        return null;
    }

    public GroupModel getGroup(String groupName) {
        for (GroupModel group : getGroups()) {
            if (group.getName().equals(groupName)) {
                return group;
            }
        }
        return null;
    }

    /**
     * Matches ignoring case, unlike getServer: with a server named "S1", getServer("s1") is null
     * but this returns true.
     */
    public boolean hasServerIgnorCase(String serverName) {
        for (ServerModel server : getServers()) {
            if (server.getName().equalsIgnoreCase(serverName)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGroupIgnorCase(String groupName) {
        for (GroupModel group : getGroups()) {
            if (group.getName().equalsIgnoreCase(groupName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the server unless one of that name exists.
     */
    public void addServer(ServerModel server) {
        // A null server is ignored. If the name already exists, the existing server stays in place
        // and is not replaced; updateServer is the method that replaces.
        if (server == null || getServer(server.getName()) != null) return;
        getServers().add(server);
    }

    /**
     * Adds the group unless one of that name exists.
     */
    public void addGroup(GroupModel group) {
        if (group == null || getGroup(group.getName()) != null) return;
        getGroups().add(group);
    }

    /**
     * Removes the server from the domain's list only, not from its group.
     */
    public void removeServer(String serverName) {
        ServerModel server = getServer(serverName);
        if (server != null) {
            // Removes the exact object found by name, so at most one entry is removed.
            getServers().remove(server);
        }
    }

    public void removeGroup(String groupName) {
        GroupModel group = getGroup(groupName);
        if (group != null) {
            getGroups().remove(group);
        }
    }

    /**
     * Replaces the server of the same name, in the domain and in its group.
     */
    public void updateServer(ServerModel newServer) {
        // A name the domain does not know is ignored rather than added. The new server takes the
        // old one's index, and then every group's list is searched for the old object so that each
        // group points at the same object as the domain.
        ServerModel old = getServer(newServer.getName());
        if (old == null) return;
        getServers().set(getServers().indexOf(old), newServer);
        for (GroupModel group : getGroups()) {
            List<ServerModel> list = group.getServers();
            int i = list.indexOf(old);
            if (i >= 0) list.set(i, newServer);
        }
    }

    /**
     * Replaces the group of the same name.
     */
    public void updateGroup(GroupModel newGroup) {
        GroupModel old = getGroup(newGroup.getName());
        if (old == null) return;
        // Swaps the new group in at the old index, so group order is kept. The servers inside
        // newGroup are taken as given and are not matched against the domain's server list.
        getGroups().set(getGroups().indexOf(old), newGroup);
    }

    public int getHeartBeatInterval() {
        return heartBeatInterval;
    }

    public void setHeartBeatInterval(int heartBeatInterval) {
        this.heartBeatInterval = heartBeatInterval;
    }

    public int getHeartBeatTimes() {
        return heartBeatTimes;
    }

    public void setHeartBeatTimes(int heartBeatTimes) {
        this.heartBeatTimes = heartBeatTimes;
    }

    public int getSynchronizingInterval() {
        return synchronizingInterval;
    }

    public void setSynchronizingInterval(int synchronizingInterval) {
        this.synchronizingInterval = synchronizingInterval;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Stamps the current time. The setters and list changes in this class do not call it.
     */
    public void updateTimestamp() {
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Deep copy. Each server is cloned once, and the groups hold those same clones.
     */
    public DomainModel clone() {
        DomainModel clonedOne;
        try {
            // super.clone copies the name, the intervals and the timestamp. Both lists are then
            // replaced, so the copy shares no list with this domain.
            clonedOne = (DomainModel) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
        // Servers are cloned first so that the group loop below can look up the clones by name in
        // clonedOne.
        clonedOne.servers = new ArrayList<ServerModel>(getServers().size());
        for (ServerModel server : getServers()) {
            clonedOne.servers.add(server.clone());
        }
        clonedOne.groups = new ArrayList<GroupModel>(getGroups().size());
        for (GroupModel group : getGroups()) {
            GroupModel g = group.clone();
            List<ServerModel> list = g.getServers();
            for (int i = 0; i < list.size(); i++) {
                // Replaces each server in the cloned group with the domain-level clone of the same
                // name, so the copy keeps one object per grouped server, as the original does. A
                // name missing from the domain keeps whatever the group's own clone produced.
                ServerModel same = clonedOne.getServer(list.get(i).getName());
                if (same != null) list.set(i, same);
            }
            clonedOne.groups.add(g);
        }
        return clonedOne;
    }

    public String toString() {
        return name + " servers=" + getServers() + " groups=" + getGroups();
    }
}
