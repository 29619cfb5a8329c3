/*
 * Contract for a server-type detector: inspect says whether it matches the running server, and the
 * other methods expose that server's type, version, feature flags, JNDI prefix and ports.
 */
package com.allavan.internal.system;

public interface IServerTypeAware {

    public boolean inspect();

    public String getServerType();

    public String getCurrentVersion();

    public boolean isEarSupported();

    public boolean isEjbSupported();

    public boolean isJmsSupported();

    public String getJNDIPrefix();

    public Object getExtValue(Object request);

    public int getHttpPort();

    public int getJndiPort();


}
