/*
 * Accepts a file only when its name contains none of eos-sys, eos-engine, eos-trace or
 * eos-contribution. For example, app.log passes and eos-trace.log is rejected.
 */
package com.peldelia.system.impl.deploy;

import java.io.File;
import java.io.FileFilter;

/**
 * 系统其他日志文件过滤器
 */
public class OtherLogFileFilter implements FileFilter {

	public OtherLogFileFilter() {
		
	}
	
	public boolean accept(File filename) {
		String name = filename.getName();
		if(name.indexOf("eos-sys") == -1 && 
		   name.indexOf("eos-engine") == -1 &&
		   name.indexOf("eos-trace") == -1 && 
		   name.indexOf("eos-contribution") == -1) {
			return true;
		}
		return false;
	}

}
