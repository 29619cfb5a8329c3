/*
 * Builds JNDI InitialContexts from a flat Properties set and binds objects into a context.
 * getJndiProperties turns application keys into JNDI environment entries, and getInitialContext
 * passes those entries on.
 */
package com.allavan.system.utility;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public final class NamingHelper {
    private NamingHelper() {
        super();
    }

    public static InitialContext getInitialContext(Properties properties)
        throws NamingException {
        Hashtable hash = getJndiProperties(properties);
        try {
            // An empty environment uses the no-argument constructor, so JNDI reads its settings
            // from system properties and jndi.properties; the catch only rethrows.
            return hash.size() == 0 ? new InitialContext() : new InitialContext(hash);
        } catch (NamingException e) {
            throw e;
        }
    }

    public static void bind(Context context, String bindingName, Object value)
        throws NamingException {
        try {
            // rebind replaces any existing binding. A failed bind is reported to the caller.
            context.rebind(bindingName, value);
        } catch (NamingException e) {
            throw e;
        }
    }

    public static Properties getJndiProperties(Properties properties) {
        HashSet specialProps = new HashSet();
        specialProps.add("jndi_class");
        specialProps.add("jndi_url");

        Properties newProperties = new Properties();
        Iterator iterator = properties.keySet().iterator();
        String key;
        while (iterator.hasNext()) {
            key = (String) iterator.next();
            // Any key containing "jndi", other than the two special keys, loses its first five
            // characters, so "jndi.java.naming.security.principal" becomes
            // "java.naming.security.principal".
            if (key.indexOf("jndi") > -1
                    && !specialProps.contains(key)) {
                newProperties.setProperty(key
                        .substring("jndi".length() + 1),
                    properties.getProperty(key));
            }
        }

        String jndiClass = properties.getProperty("jndi_class");
        String jndiURL = properties.getProperty("jndi_url");
        // jndi_class and jndi_url map to the standard factory and provider URL entries, and they
        // override any copied keys with those names.
        if (jndiClass != null) {
            newProperties.put(Context.INITIAL_CONTEXT_FACTORY, jndiClass);
        }
        if (jndiURL != null) {
            newProperties.put(Context.PROVIDER_URL, jndiURL);
        }
        return newProperties;
    }
}
