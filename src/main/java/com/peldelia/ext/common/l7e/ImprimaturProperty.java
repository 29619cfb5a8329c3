/*
 * Abstract license component. It holds name, value, required and privilege as read from the
 * license file, a back reference to the owning Imprimatur, and a failure message that subclasses
 * set in validate(String). The no-argument validate delegates with null. toString gives the
 * component's share of the signed text.
 */
package com.peldelia.ext.common.l7e;

/**
 * Base of the license components (com.peldelia.common.l7e.impl.property). A component holds the
 * licensed value and checks the running system against it.
 */
public abstract class ImprimaturProperty {

	private String name;

	private String value;

	/**
	 * Defaults to true, matching ImprimaturMgr.fill, which treats a missing required attribute as
	 * required.
	 */
	private boolean required = true;

	private String privilege;

	/**
	 * Defaults to false; only setDynamic changes it.
	 */
	private boolean dynamic = false;

	private String message;

	/**
	 * ImprimaturMgr sets this only for dynamic components, after adding them.
	 */
	private Imprimatur imprimatur;

	public ImprimaturProperty() {
	}

	public ImprimaturProperty(String name, String value) {
		this.name = name;
		this.value = value;
	}

	/**
	 * Checks the running system against the licensed value.
	 * @param value the current value, null when it is not known
	 * @return true when the check passes; getMessage() tells why it failed
	 */
	public abstract boolean validate(String value);

	/**
	 * Check made at start-up. No current value is known at that point, so null is passed.
	 */
	public boolean validate() {
		return validate(null);
	}

	/**
	 * Warning logged after a successful check when the license limits the component.
	 */
	public String showLimitedWarning() {
		// Empty means no warning, unless a subclass returns something else.
		return "";
	}

	/**
	 * Name used in the messages.
	 */
	public String fullName() {
		return "license component " + getName();
	}

	/**
	 * Part of the signed text: it covers the value and also required and privilege, so that
	 * neither can be changed in the file without breaking the signature.
	 */
	@Override
	public String toString() {
		// Null fields print as "null". For example, component cpu with value 4 and no privilege
		// gives "cpu=4,required=true,privilege=null".
		return getName() + "=" + getValue() + ",required=" + isRequired() + ",privilege=" + getPrivilege();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getPrivilege() {
		return privilege;
	}

	public void setPrivilege(String privilege) {
		this.privilege = privilege;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Imprimatur getImprimatur() {
		return imprimatur;
	}

	public void setImprimatur(Imprimatur imprimatur) {
		this.imprimatur = imprimatur;
	}
}
