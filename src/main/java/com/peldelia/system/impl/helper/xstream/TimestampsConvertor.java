/*
 * XStream converter that turns Date values into text with millisecond precision and parses text
 * back, first with milliseconds and then without. The two formats are static and shared, and every
 * use locks the format it touches because SimpleDateFormat keeps mutable state.
 */
package com.peldelia.system.impl.helper.xstream;

import com.thoughtworks.xstream.converters.SingleValueConverter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimestampsConvertor implements SingleValueConverter{

	private static DateFormat FULL_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");	
    private static DateFormat SIMPLE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
	public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
		return Date.class.isAssignableFrom(type);
	}

	public Object fromString(String str) {
		try {
			if (str == null || str.trim().length() == 0){
				return null;
			}
			//如果没有时间部分，原样返回；
			if (str.indexOf("-") == - 1 || str.indexOf(":") == -1){
				// The result is then the original String, not a Date, so callers can receive
				// either type.
				return str;
			}
			
			synchronized (FULL_FORMAT) {
				return FULL_FORMAT.parseObject(str);
			}
		} catch (Exception e) {
			// A value with seconds but no milliseconds fails the full pattern and is parsed here;
			// if this fails too, the result is null.
			try {
				synchronized (SIMPLE_FORMAT) {
					return SIMPLE_FORMAT.parseObject(str);
				}
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return null;
		}
	}

	public String toString(Object value) {
		// The epoch value (time 0) is written as an empty string, which fromString turns back into
		// null.
		if (value == null || value.equals(new Date(0))){
			return "";
		}
		
		Date dt = (Date) value;
		synchronized (FULL_FORMAT) {
			return FULL_FORMAT.format(dt);
		}
	}

}
