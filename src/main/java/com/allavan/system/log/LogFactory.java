/*
 * Static entry point to one shared LogRepository, which is created when the class loads. Callers
 * get loggers from it and can reconfigure it, swap it or shut it down.
 */
package com.allavan.system.log;

import com.allavan.system.logging.LogRepository;
import com.allavan.system.logging.Logger;

/**
 * 日志处理工厂类.
 * 
 */
public class LogFactory {
    
    /**
     * Created with a null configuration location; register or setRepository configure it
     * afterwards.
     */
    private static LogRepository repository =
        LogRepository.create((String) null);

    /**
     * 注册日志文件.
     * 
     * @param fileLoacation 日志文件路径
     */
    public static void register(String fileLoacation) {
        if (repository != null) {
            repository.configure(fileLoacation);
        }
    }
    
    /**
     * 注销日志文件.
     * 
     */
    public static void unRegister() {
        repository.shutdown();
    }

    /**
     * 注册日志仓库.
     * 
     * @param logRepository 日志仓库
     */
    public static void setRepository(LogRepository logRepository) {
    	// 新的日志仓库没有配置文件时直接替换，否则用其配置文件重新配置当前仓库
    	if (logRepository.getLogConfigFile() == null) {
    		// Only a repository without its own config file replaces the current one.
    		repository = logRepository;
    		return;
    	} 
        if (repository != null) {
            // The current repository is kept and reconfigured from the new one's file; the new
            // repository object itself is not stored.
            repository.configure(logRepository.getLogConfigFile());
        }
    }

    /**
     * 获取Logger，在本类中静态实现.<br>
     * 
     * @param cls 类
     * @return 返回logger
     */
    public static Logger getLogger(Class cls) {
        // Goes to whichever repository is current, so loggers fetched before a swap stay tied to
        // the earlier repository.
        return repository.getLogger(cls);
    }
}
