/*
 * Compares two Dates at whole-second precision.
 */
package com.peldelia.system.impl.helper;

import java.util.Date;

public class DatetimeHelper {

	/**
	 * 简单比较两个时间
	 * 
	 * @param dt1
	 * @param dt2
	 * @return
	 */
	public static int simpleDateCompare(Date dt1, Date dt2) {
		// 主要是去除了精确到毫秒后的差异
		long time1 = dt1.getTime();
		long time2 = dt2.getTime();
		// Integer division drops milliseconds: 1500 and 1999 both become 1, so the result is 0.
		time1 = (time1/1000);
		time2 = (time2/1000);
		if ( time1 > time2) {
			return 1;
		} else if (time1 < time2) {
			return -1;
		} else {
			return 0;
		}
	}
}
