/*
 * Represents a named group of servers keyed by server name, built through TargetEnv with the group
 * marker set to true. A server is accepted only if its group name matches this group and, once the
 * group has a type, its type matches too. The first accepted server fills in a missing type or
 * version. Like DomainModel, XML conversion goes through the servers list: initBeforeSerialize
 * copies the map into the list, and initAfterDeserialize moves the list back into the map. clone
 * copies the servers deeply.
 */
package com.allavan.internal.system.domain;

import com.allavan.system.TargetEnv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupModel extends TargetEnv implements Comparable<GroupModel>,Cloneable {
    private static final long serialVersionUID = 343455399626146903L;
    /**
     * Keyed by server name; this map is omitted from the XML and rebuilt from the servers list.
     */
    private Map<String, ServerModel> serverMap = new HashMap<String, ServerModel>();
    
    public List<ServerModel> getServers() {
        List<ServerModel> list = new ArrayList<ServerModel>();
        list.addAll(serverMap.values());
        return list;
    }

    public void clear() {
        if (serverMap != null)
            serverMap.clear();
    }

    public void addServer(ServerModel server) {
        if (acceptServer(server)) {

            // A server whose name is already present is ignored, so the first one added is kept.
            if (serverMap.get(server.getName()) != null) return;

            if(this.getType()==null) this.setType(server.getType());
            if(this.getVersion()==null) this.setVersion(server.getVersion());

            serverMap.put(server.getName(), server);
        }
    }

    /**
     * For example, a group "g1" of type "X" rejects a server of group "g1" with null type or with
     * type "Y". A group with no type accepts any server whose group name is "g1".
     */
    private boolean acceptServer(ServerModel server) {
        if(server==null) return false;
        if(server.getGroupName()==null) return false;
        if(!server.getGroupName().equals(this.getName())) return false;
        if(this.getType()==null) return true;
        
        if(server.getType()==null && this.getType()!=null) return false;
        if(server.getType()!=null && !server.getType().equals(this.getType())) return false;

        return true;
    }

    public void removeServer(ServerModel server) {
        // Removal by object is done only when the server would be accepted; removal by name below
        // has no such check.
        if (acceptServer(server))
            serverMap.remove(server.getName());
    }

    public ServerModel getServer(String serverName) {
        return serverMap.get(serverName);
    }

    public void removeServer(String serverName) {
        serverMap.remove(serverName);
    }

    public int serverNum() {
        return serverMap.size();
    }
    
    public int getServerNum() {
        return serverNum();
    }

    public boolean hasServers() {
        if (serverMap.size() > 0) {
            return true;
        }
        return false;
    }

    public int compareTo(GroupModel o) {
        // Groups sort by name ignoring case, so "alpha" sorts before "Beta".
        return this.getName().compareToIgnoreCase(o.getName());
    }

    public GroupModel()
    {
    }
    
    public GroupModel(String name)
    {
        super(name, true);
    }
    
    public GroupModel clone()
    {
        GroupModel clonedOne = null;
        try {
            clonedOne = (GroupModel)super.clone();
        } catch(CloneNotSupportedException e) {
            //ignore
        }
        
        //deep copy
        clonedOne.serverMap = new HashMap<String, ServerModel>();
        for(ServerModel server : this.serverMap.values()) {
            clonedOne.serverMap.put(server.getName(), server.clone());
        }
        
        return clonedOne;
    }
    
    public String toString() {
        // Gives for example "g1(s1,s2)", with server order following HashMap iteration; a group
        // with no servers prints only its name.
        StringBuffer buf = new StringBuffer(this.getName());
        
        if(this.serverMap.size()>0) {
            buf.append("(");
            boolean isFirst = true;
            for(ServerModel srv : serverMap.values()) {
                if(isFirst) isFirst=false;
                else buf.append(",");
                buf.append(srv.getName());
            }
            buf.append(")");
        }
        
        return buf.toString();
    }

    @Override
    public boolean isGroup() {
        return true;
    }

    //for stream
    private List<ServerModel> servers = new ArrayList<ServerModel>(3);

    /**
     * Makes initAfterDeserialize run once, so a second call cannot wipe the map with an
     * already-cleared list.
     */
    private boolean isInitAfterDeserializeFlag = false;
    protected void initAfterDeserialize() {
        if(isInitAfterDeserializeFlag) return;
        
        // The map is omitted from the XML, so after reading it may be null and is recreated before
        // the list is copied in.
        if(serverMap==null) serverMap = new HashMap<String, ServerModel>();
        for(ServerModel server : servers) {
            serverMap.put(server.getName(), server);
        }
        servers.clear();
        isInitAfterDeserializeFlag = true;
    } 

    protected void initBeforeSerialize() {
        // The list is refilled from scratch on each call, so servers removed since the last write
        // do not linger.
        servers.clear();
        servers.addAll(serverMap.values());
    }
}
