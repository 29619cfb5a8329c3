/*
 * Keeps one process-wide counter of concurrent accesses in a lazily created singleton. entry adds
 * one, stopping at Long.MAX_VALUE, and exit subtracts one, never going below zero. All three
 * counter methods synchronize on that single instance.
 */
package com.peldelia.ext.common.l7e;

public class CocurrencyManager {
    private static CocurrencyManager cocurrencyManager = null;
    /* 并发访问数量 */
    private long cocurrentyCount;
    private CocurrencyManager() {
    }
    public static CocurrencyManager getInstance(){
        if(cocurrencyManager == null) {
            cocurrencyManager = new CocurrencyManager();
        }
        return cocurrencyManager;
    }
    @Deprecated
    public synchronized void entry(){
        // The counter can only equal Long.MAX_VALUE here, never exceed it. This branch keeps it
        // there instead of wrapping to a negative number.
        if(cocurrentyCount >= Long.MAX_VALUE)
            cocurrentyCount = Long.MAX_VALUE;
        else
            cocurrentyCount ++ ;
    }

    @Deprecated
    public synchronized void exit(){
        // An exit with no matching entry leaves the count at zero rather than making it negative.
        if(cocurrentyCount <= 0)
            cocurrentyCount = 0 ;
        else
            cocurrentyCount --;
    }

    @Deprecated
    public synchronized long getCocurrentyCount(){
        return cocurrentyCount;
    }

}
