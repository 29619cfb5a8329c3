package com.peldelia.ext.common.l7e;

/**
 * 面向各个模块内容的质证抽象接口.
 * 
 */
public interface IImprimaturValidator {

	/**
	 * 执行验证.
	 * @param property 对应的l7e属性
	 * @param message 输出消息
	 * @return 布尔值
	 */
	boolean validate(ImprimaturProperty property, String message);

}
