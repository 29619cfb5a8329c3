package com.allavan.system.resource;

/**
 * A module is an IFolder with details on what sort of data 
 * is located in this directory and sub-folder hierarchy from
 * the physical file system.Eg:ecd/epd/emd/ecore/epr/ebd.
 * <p>
 * 注：目前仅使用文件系统，不使用数据库的实现。
 * <p>
 */

public interface IModule extends IFolder {

}
