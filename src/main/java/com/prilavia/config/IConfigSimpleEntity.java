package com.prilavia.config;

import java.util.Properties;

/**
 * A named set of properties.
 */
public interface IConfigSimpleEntity {

    String getName();

    String getProperty(String name, String dflt);

    /** A copy */
    Properties getProperties();

    /** Merges props in; null clears all */
    void setProperties(Properties props);

    /**
     * Replaces any earlier value; getProperty returns dflt only while unset.
     */
    void setProperty(String name, String value);
}
