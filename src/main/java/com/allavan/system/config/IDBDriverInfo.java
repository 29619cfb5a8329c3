package com.allavan.system.config;

import java.io.Serializable;
import java.util.List;

/**
 * 数据库驱动信息.
 *  
 */
public interface IDBDriverInfo extends Serializable {

    /**
     * 获取驱动在系统中的名称.
     * 
     * @return 驱动名称
     */
    String getName();

    /**
     * 获取驱动类名.
     * 
     * @return 返回驱动类名
     */
    String getDriverName();

    /**
     * 获取该驱动的数据源对应的URL格式.
     * 
     * @return 返回数据源类型对应的URL格式
     */
    String getUrl();

    /**
     * 获取该数据源合适的版本.
     * 
     * @return 返回数据源合适的版本
     */
    List<String> getSuitedVersions();

    /**
     * 判断该版本是否被此数据源所支持.
     * 
     * @param version 版本
     * @return <code>true</code>支持，<code>false</code>不支持
     */
    boolean isSupportedVersion(String version);
}
