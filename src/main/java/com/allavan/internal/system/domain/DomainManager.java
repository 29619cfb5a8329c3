/*
 * Acts as a process-wide entry point to the domain state held by InternalDomainManager, and runs
 * its init once when the single instance is first created. Reads pass straight through.
 * updateDomain replaces the stored domain only when none is held or the new one is newer. Each
 * replacement or destroy is followed by a persist call.
 */
package com.allavan.internal.system.domain;

import com.peldelia.system.impl.domain.InternalDomainManager;

public class DomainManager {
    
    private static DomainManager INSTANCE;
    
    private DomainManager() {
        InternalDomainManager.init();
    }
    
    /**
     * The first call builds the instance, which also runs InternalDomainManager.init; later calls
     * return that same object.
     */
    public static DomainManager getInstance() {
        if(INSTANCE==null) {
            INSTANCE = new DomainManager();
        }
        return INSTANCE;
    }
    

    /**
     * With no domain loaded this returns false without probing; otherwise it checks the admin
     * server address and port recorded in the domain.
     */
    public boolean isAdminServerActive() {
        DomainModel domain = getDomain();
        if(domain==null) return false;
        return InternalDomainManager.isServerActive(domain.getAdminServerIP(), domain.getAdminServerPort());
    }

    public ServerModel getCurrentServer() {
        return InternalDomainManager.getCurrentServer();
    }

    public DomainModel getDomain() {
        return InternalDomainManager.getDomain();
    }

    /**
     * @param newDomain
     */
    public void updateDomain(DomainModel newDomain) {
        DomainModel domain = this.getDomain();
        // A null argument is ignored, so the held domain is neither cleared nor persisted.
        if(newDomain==null) return;
        if(domain==null) {
            InternalDomainManager.updateDomain(newDomain);
            InternalDomainManager.domainPersist();
        } else {
            /*新的比旧的新*/
            if(newDomain.isMoreNew(domain)) {
                // isMoreNew needs a strictly later timestamp, so a new model stamped 1000 against
                // a held model stamped 1000 changes nothing.
                InternalDomainManager.updateDomain(newDomain);
                InternalDomainManager.domainPersist();                
            }
        }
    }

    /**
     * 删除域内存模型并持久化
     */
    public void destroyDomain() {
        InternalDomainManager.destroyDomain();
        InternalDomainManager.domainPersist();
    }
    
    /**
     * 强制刷新
     */
    public void refreshDomain() {
        InternalDomainManager.refreshDomain();
    }

}
