/*
 * Holds a parsed license: header fields, a signature and named component properties. validate runs
 * the full check only once. It verifies the signature over a canonical text built by toString,
 * then calls validate on each required property. Any failure is stored in errorMessage, reported
 * to ImprimaturMgr through setValid(false) and setInvalidReason, and thrown as
 * EOSImprimaturException. Later calls replay that first outcome. So every field and property must
 * be set before the first validate call.
 */
package com.peldelia.ext.common.l7e;

import com.peldelia.common.l7e.impl.ImprimaturUtil;
import com.peldelia.ext.common.l7e.exception.EOSImprimaturException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <b>功能说明</b>：<br>
 * 授权功能主控类
 * 
 * <b>设计思路</b>：<br>
 * 包含了两个主要方法：<br>
 * 1.校验签名是否合法<br>
 * 2.调用各个必需组件对象的验证方法完成实际的内容验证。<br>
 * 
 */
public class Imprimatur {
	/* 发行版本描述 */
	private String release;
	/* 产品代码 */
	private String productFamily;
	/* 授权版本 */
	private String edition = "";
	/* 被授权方相关信息 */
	private String licensee = "";
	/* 数字签名信息 */
	private String sign;
	/* 指示是否校验过 */
	private boolean checked = false;
	/* 指示是否验证过 */
	private boolean validated = false;
	/* 错误信息 */
	private String errorMessage;
	/* 是否为嵌入版本 */
	private boolean embed;
	/* 存储组件属性对象信息 */
	private Map<String, ImprimaturProperty> comps = new HashMap<String, ImprimaturProperty>();
	/* 存储不定组件, 值为各个不定组件名称 */
	private ArrayList<String> dynamicPropertyNames = new ArrayList<String>();

	ImprimaturProperty peldelia;
	ImprimaturProperty world;
	
	ImprimaturProperty eos;
	
	
	/**
	 * 构造方法.
	 */
	public Imprimatur() {
	}

	/**
	 * 执行校验.
	 * @return 布尔值
	 * @throws EOSImprimaturException 异常信息
	 */
	
	public boolean validate() throws EOSImprimaturException {
		// checked is set before any test runs. After a failed first call, validated stays false,
		// so each later call rethrows the stored errorMessage without checking again.
		if (isChecked()) { // 如果已经校验过
			if (isValidated()) { // 且合法
				return true;
			} else { // 且不合法
				ImprimaturMgr.setValid(false);
				String invalidReason = getErrorMessage();
				ImprimaturMgr.setInvalidReason(invalidReason);
				throw new EOSImprimaturException(invalidReason);
			}
		}

		setChecked(true);

		// 首先验证签名
		if (!verifySign()) {
			// The message is the edition followed by a fixed text returned by
			// ImprimaturUtil.decrypt.
			String errorMessage = getEdition() + ImprimaturUtil.decrypt("JJJ6OsRfpPZtDJTBOU51LkHXBFteGQzFHvOuj78EuLoLar2UauWDC+YrdvBQNLM4Dg==");
			setErrorMessage(errorMessage);
			ImprimaturMgr.setValid(false);
			ImprimaturMgr.setInvalidReason(errorMessage);
			throw new EOSImprimaturException(getErrorMessage());
		}

		// 然后循环调用各个组件的验证方法来验证其它内容
		Iterator<ImprimaturProperty> it = getComps().values().iterator();
		ImprimaturProperty imprimaturProperty = null;
		while (it.hasNext()) {
			imprimaturProperty = it.next();
			if (imprimaturProperty.isRequired() && !imprimaturProperty.validate()) {

				setErrorMessage(imprimaturProperty.getMessage());
				ImprimaturMgr.setValid(false);
				ImprimaturMgr.setInvalidReason(imprimaturProperty.getMessage());
				// Only the exception swaps a null message for "". errorMessage and the invalid
				// reason keep the null.
				throw new EOSImprimaturException((imprimaturProperty.getMessage() == null) ? ""
						: imprimaturProperty.getMessage());
			}
		}

		// This flag is reached only when every required property has passed.
		setValidated(true);

		return true;
	}

	/**
	 * 验证签名信息。
	 * 
	 * @return boolean true: 签名校验通过<br>
	 *         false: 签名校验未通过
	 */
	public boolean verifySign() {
		boolean result = false;

		ImprimaturUtil.trace("[" + toString() + "]");

		// The signed text is the canonical toString form. For embedded licenses, a second attempt
		// checks the older form, which omits "embed=true;". For example, edition "E" and licensee
		// "L" give "edition=E;licensee=L;embed=true;release=..." first and
		// "edition=E;licensee=L;release=..." on the fallback.
		String src = toString();
		String dest = getSign();
		result = ImprimaturUtil.verify(src, dest);
		if (isEmbed() && !result) {
			src = toString4OldEmbeded();
			result = ImprimaturUtil.verify(src, dest);
		}
		return result;
	}

	/**
	 * 设置属性值.
	 * @param imprimaturProperty 授权属性组件
	 */
	public void setProperty(ImprimaturProperty imprimaturProperty) {
		// A property with the same name replaces the earlier one. Unlike addProperty, this links
		// the property back to this license, but it does not record dynamic names, so a dynamic
		// property added here is left out of the dynamic_properties block.
		if (imprimaturProperty != null) {
			getComps().put(imprimaturProperty.getName(), imprimaturProperty);
			imprimaturProperty.setImprimatur(this);
		}
	}

	/**
	 * 获取属性值.
	 * @param propertyName 属性名称
	 * @return 授权属性值
	 */
	public ImprimaturProperty getProperty(String propertyName) {
		return getComps().get(propertyName);
	}

	/**
	 * 获取属性值.
	 * @param propertyName 属性名称
	 * @return 属性值
	 */
	public String getPropertyValue(String propertyName) {
		// Returns null both for an unknown name and for a property whose value is null.
		ImprimaturProperty iproperty = (ImprimaturProperty) getProperty(propertyName);
		if (iproperty != null) {
			return iproperty.getValue();
		} else {
			return null;
		}
	}

	/**
	 * Return the product edition.
	 * @return 产品版本
	 */
	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	/**
	 * Return the signature.
	 * @return 产品签名
	 */
	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	/**
	 * Return if is checked .
	 * @return 布尔值
	 */
	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	/**
	 * Return if is validate .
	 * @return 布尔值
	 */
	public boolean isValidated() {
		return validated;
	}

	public void setValidated(boolean validated) {
		this.validated = validated;
	}

	/**
	 * Return error message.
	 * @return 错误消息
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	/**
	 * Return the comps.
	 * @return 组件属性
	 */
	public Map<String, ImprimaturProperty> getComps() {
		return comps;
	}

	/**
	 * The new map's properties are not linked back to this license, and the list of dynamic names
	 * is left as it was.
	 */
	public void setComps(Map<String, ImprimaturProperty> comps) {
		this.comps = comps;
	}

	/**
	 * Add a property.
	 * @param imprimaturProperty 授权属性对象
	 */
	public void addProperty(ImprimaturProperty imprimaturProperty) {
		// A null argument throws NullPointerException here. Adding the same dynamic name twice
		// lists it twice, so it appears twice in the signed text.
		if (imprimaturProperty.isDynamic()) {
			dynamicPropertyNames.add(imprimaturProperty.getName());
		}
		comps.put(imprimaturProperty.getName(), imprimaturProperty);
	}

	/**
	 * 生成旧嵌入版本格式的签名原文(不含embed项).
	 * @return Return toString
	 */
	public String toString4OldEmbeded() {
		// Builds the same text as toString but never includes the embed item. This matches the
		// format that verifySign falls back to for embedded licenses.
		StringBuffer sb = new StringBuffer();
		sb.append("edition=" + getEdition() + ";");
		sb.append("licensee=" + getLicensee() + ";");
		sb.append("release=" + getRelease() + ";");
		sb.append("productFamily=" + getProductFamily() + ";");
		// The fixed order from Constant.getComponentOrder makes the text independent of HashMap
		// order. A property whose name is absent from it, and not dynamic, contributes nothing.
		String[] componentOrders = Constant.getComponentOrder();
		for (int i = 0; i < componentOrders.length; i++) {
			String componentName = componentOrders[i];
			ImprimaturProperty property = (ImprimaturProperty) comps.get(componentName);
			if (property != null) {
				// Each component is written through its own toString and followed by ";".
				sb.append(property).append(";");
			}
		}
		if (dynamicPropertyNames.size() > 0) {
			sb.append("dynamic_properties:{");
			boolean isFirst = true;
			for (String propertyName : dynamicPropertyNames) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(";");
				}
				sb.append(propertyName);
				sb.append("=");
				sb.append((ImprimaturProperty) comps.get(propertyName));
			}
			sb.append("}");
		}
		return sb.toString();
	}

	/**
	 * 生成签名原文.
	 * @return Return toString
	 */
	@Override
	public String toString() {
		// edition and licensee start as "" while release and productFamily start as null. So an
		// unset release is written as "release=null;".
		StringBuffer sb = new StringBuffer();
		sb.append("edition=" + getEdition() + ";");
		sb.append("licensee=" + getLicensee() + ";");
		// The embed item appears only when it is true. Non-embedded licenses therefore never
		// contain "embed=false".
		if (isEmbed()) {
			sb.append("embed=" + isEmbed() + ";");
		}
		sb.append("release=" + getRelease() + ";");
		sb.append("productFamily=" + getProductFamily() + ";");
		String[] componentOrders = Constant.getComponentOrder();
		for (int i = 0; i < componentOrders.length; i++) {
			String componentName = componentOrders[i];
			ImprimaturProperty property = (ImprimaturProperty) comps.get(componentName);
			if (property != null) {
				sb.append(property).append(";");
			}
		}

		// For dynamic names a and b, this appends "dynamic_properties:{a=<a>;b=<b>}", with ";"
		// only between entries. Dynamic properties that are also in the component order appear in
		// both places.
		if (dynamicPropertyNames.size() > 0) {
			sb.append("dynamic_properties:{");
			boolean isFirst = true;
			for (String propertyName : dynamicPropertyNames) {
				if (isFirst) {
					isFirst = false;
				} else {
					sb.append(";");
				}
				sb.append(propertyName);
				sb.append("=");
				sb.append((ImprimaturProperty) comps.get(propertyName));
			}
			sb.append("}");
		}
		return sb.toString();
	}

	/**
	 * Return the licensee.
	 * @return 被授权方
	 */
	public String getLicensee() {
		return licensee;
	}

	public void setLicensee(String licensee) {
		this.licensee = licensee;
	}

	/**
	 * Return the embed.
	 * @return 是否内置
	 */
	public boolean isEmbed() {
		return embed;
	}

	public void setEmbed(boolean embed) {
		this.embed = embed;
	}

	/**
	 * Return the productFamily.
	 * @return 产品名称
	 */
	public String getProductFamily() {
		return productFamily;
	}

	public void setProductFamily(String productFamily) {
		this.productFamily = productFamily;
	}

	/**
	 * Return the release.
	 * @return 发行版本
	 */
	public String getRelease() {
		return release;
	}

	public void setRelease(String release) {
		this.release = release;
	}

}
