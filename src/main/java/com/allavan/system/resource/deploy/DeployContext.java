package com.allavan.system.resource.deploy;

import java.util.HashMap;
import java.util.Map;

/**
 * Properties shared by the phases of one resource deployment (keys in DeployConstants).
 */
public class DeployContext {
    private Map<String, Object> properties = new HashMap<String, Object>();

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }
}
