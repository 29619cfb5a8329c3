/*
 * Checks the expiry date held in the property value, which is parsed by
 * ImprimaturUtil.paserDateString; a null parse result fails. Today's date, with the time cleared,
 * is compared with it, and only a strictly earlier expiry counts as expired. When betweenDate
 * gives 30 or less, a warning built from an encrypted template is printed once per instance, under
 * the isPrintWarnMessage flag.
 */
package com.peldelia.common.l7e.impl.property;

import com.peldelia.common.l7e.impl.ImprimaturUtil;
import com.peldelia.ext.common.l7e.ImprimaturProperty;
import com.peldelia.ext.system.i18n.ResourceBundleHelper;

import java.util.Date;

public class ImprimaturDate extends ImprimaturProperty {
	public ImprimaturDate() {
		super();
	}
	
	public ImprimaturDate(String name, String value) {
		super(name, value);
	}

	/**
	 * 验证是否过期，在到期前30天，控制台输出提示信息
	 */	
    boolean isPrintWarnMessage = true;
	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	ImprimaturProperty eos;
	
	public boolean validate(String value) {
		if ("unlimited".equals(getValue())) {
			setMessage(this.fullName() + ":" + " validate OK "); 
			return true;
		}
		else {
			Date date = ImprimaturUtil.paserDateString(this.getValue());
			if (date == null) {
				setMessage(this.fullName() + ":license authorized date "+this.getValue() +",the format is wrrong! "); 
				return false;
			}
			Date currentDate = new Date();
			currentDate = ImprimaturUtil.clearHour_Min_Sec(currentDate);
			// before() is strict, so an expiry equal to today's cleared date still passes.
			boolean isExpire = date.before(currentDate);
			if (isExpire) {
				setMessage(this.fullName() + ":license authorized "+this.getValue() +";current date :" + currentDate); 
				System.out.println(ResourceBundleHelper.getMessage("com.peldelia.ext.common.l7e.message", "ERROR_DATE_EXPIRE"));
				return false;
			}
			else {
				setMessage(this.fullName() + ":" + " validate OK "); 
				String message = null;
				// size is whatever betweenDate returns for (expiry, today); any value of 30 or
				// less triggers the warning, e.g. 12 does and 31 does not.
				int size = ImprimaturUtil.betweenDate(date, currentDate);
				if (size <= 30 && isPrintWarnMessage) {
					// formatString fills the decrypted template with the property's full name and
					// the day count.
					message = ImprimaturUtil.formatString(this.fullName()
							, size + "", ImprimaturUtil.decrypt("BjAAuL0S3qorkj3sH55EmB/XjePsYz3DIfKq3lxMFGmQY1OQ7LDRtK7j/3fb0Ukkq9eN4+xjPcMhtc/qW3w5C1prZ/E09DcKq5+tPkBkDCZrkQO7R5VF1MNxhITFO4DulncPWJZDB5IDteUXsMHVCOyolTIDeR9J4jVouXLPnTXyBnI+qR076/9SjhLevdSH79bBlWw/4Vl8143j7GM9wyHXjePsYz3DIS9xqHtL9JhfMjHTVy3CZJP7MYRkGiLDbteN4+xjPcMhu9IFZG7HFwo="));
					System.out.println(message);	
					isPrintWarnMessage = false;
				}
				return true;
			}
		}
	}	

}
