/*
 * Compares a runtime concurrency count, passed as the argument, against a limit taken from the
 * property value. The limit is -1 for "unlimited", meaning no check; otherwise it is the parsed
 * number, falling back to 5 when parsing fails. showLimitedWarning reports the raw value whenever
 * it is not "unlimited".
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.ext.common.l7e.ImprimaturProperty;

public class ImprimaturConcurrency extends ImprimaturProperty {
	public ImprimaturConcurrency() {
		super();
	}
	
	public ImprimaturConcurrency(String name, String value) {
		super(name, value);
	}

	/**
	 * 验证容器运行时并发数是否超过并发数限制
	 */
    public boolean validate(String value){
    	// hasInit is private and is only read here, so the limit is derived again from the value
    	// on every call.
    	if (!hasInit) {
        	if ("unlimited".equals(getValue())) {
        		setCocurrentyCount(-1L);
        	}
        	else {
        		try {
        			setCocurrentyCount(new Long(getValue()));
        		}
        		catch (Throwable t) {
        			// A non-numeric value such as "abc" gives a limit of 5.
        			setCocurrentyCount(5L);
        		}
        	}
    	}
    	if (this.getCocurrentyCount() == -1L) {
    		return true;
    	}
		long long_value = 0;
		try {
			long_value = new Long(value).longValue();
		}
		catch (Exception e) {
			// An unparseable argument becomes Long.MAX_VALUE, which fails against any limit. With
			// a limit of 10, "8" passes, while "11" and "x" fail.
			long_value = Long.MAX_VALUE;
		}
		if (long_value <= getCocurrentyCount()) return true;
		else return false;
    }
	
	private long cocurrentyCount = 5L;
    private boolean hasInit = false; //是否已经初始化
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;
	/**
	 * @return the cocurrentyCount
	 */
	public long getCocurrentyCount() {
		return cocurrentyCount;
	}
	/**
	 * @param cocurrentyCount the cocurrentyCount to set
	 */
	private void setCocurrentyCount(long cocurrentyCount) {
		this.cocurrentyCount = cocurrentyCount;
	}
	
	public String showLimitedWarning() {
		if (!"unlimited".equals(getValue())) {
			return "Concurrency limit is " + getValue();
		}
		return "";
	}
}
