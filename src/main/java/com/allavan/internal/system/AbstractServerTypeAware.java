/*
 * Base for server-type detectors: it holds three capability flags, all false until set through the
 * setters, and leaves detection and the server-specific values to subclasses.
 */
package com.allavan.internal.system;

public abstract class AbstractServerTypeAware implements IServerTypeAware {

    /**
     * A subclass that never calls the setters reports no EAR, EJB or JMS support.
     */
    private boolean                               earSupported         = false;
    private boolean                               ejbSupported         = false;
    private boolean                               jmsSupported         = false;

    /**
     * @return the earSupported
     */
    public boolean isEarSupported() {
        return earSupported;
    }
    /**
     * @return the ejbSupported
     */
    public boolean isEjbSupported() {
        return ejbSupported;
    }
    /**
     * @return the jmsSupported
     */
    public boolean isJmsSupported() {
        return jmsSupported;
    }
    /**
     * @param earSupported the earSupported to set
     */
    public void setEarSupported(boolean earSupported) {
        this.earSupported = earSupported;
    }
    /**
     * @param ejbSupported the ejbSupported to set
     */
    public void setEjbSupported(boolean ejbSupported) {
        this.ejbSupported = ejbSupported;
    }
    /**
     * @param jmsSupported the jmsSupported to set
     */
    public void setJmsSupported(boolean jmsSupported) {
        this.jmsSupported = jmsSupported;
    }
    /**
     * ServerTypeAwareManager selects the first implementation whose inspect returns true.
     */
    public abstract boolean inspect();
    public abstract String getServerType();
    public abstract String getCurrentVersion();
    public abstract String getJNDIPrefix();
    public abstract Object getExtValue(Object request);
    public abstract int getHttpPort();
    public abstract int getJndiPort();

}
