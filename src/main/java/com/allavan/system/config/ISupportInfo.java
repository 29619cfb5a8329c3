package com.allavan.system.config;

import java.io.Serializable;

/**
 * 产品支持信息.
 * 
 */
public interface ISupportInfo extends Serializable {

    /**
     * 获取当前产品支持的数据库信息数组.
     * 
     * @return 当前产品支持的数据库集合信息
     */
    IDBSupportInfo[] getSupportedDBInfos();

    /**
     * 获取当前产品指定数据类型的相关信息.
     * 
     * @param dbType 数据库类型
     * @return 数据库相关信息
     */
    IDBSupportInfo getSupportedDBInfo(String dbType);

    /**
     * 判断当前产品是否支持该数据库类型.
     * 
     * @param dbType 数据库类型
     * @return <code>true</code>支持，<code>false</code>不支持
     */
    boolean isSupportedDBType(String dbType);

    /**
     * 判断当前产品是否支持该数据库版本.
     * 
     * @param dbType 数据库类型
     * @param dbVersion 数据库版本
     * @return <code>true</code>支持，<code>false</code>不支持
     */
    boolean isSupportedDBVersion(String dbType, String dbVersion);
}
