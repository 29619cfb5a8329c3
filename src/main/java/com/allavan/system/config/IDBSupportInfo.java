package com.allavan.system.config;

import java.io.Serializable;
import java.util.List;

/**
 * 支持的数据库.
 * 
 */
public interface IDBSupportInfo extends Serializable {

    /**
     * 获取数据库类型.
     * 
     * @return 数据库类型
     */
    String getDbType();

    /**
     * 获取该数据库支持的驱动信息集合.
     * 
     * @return 该数据库支持的驱动信息集合
     */
    List<IDBDriverInfo> getSupportedDrivers();

    /**
     * 根据驱动名称获取该数据库的所特定驱动名称的相关信息.
     * 
     * @param driverName 驱动名称
     * @return 特定驱动名称的数据库驱动相关信息
     */
    IDBDriverInfo getSupportedDriver(String driverName);

    /**
     * 判断该数据库是否支持指定版本.
     * 
     * @param version 数据库版本
     * @return <code>true</code>支持，<code>false</code>不支持
     */
    boolean isSupportedVersion(String version);
}
