package com.prilavia.config;

import java.util.Properties;

/**
 * A named set of properties.
 */
public interface IConfigSimpleEntity {

    String getName();

    String getProperty(String name, String dflt);

    /**
     * @return A copy of the properties
     */
    Properties getProperties();

    /**
     * @param props
     *            Properties to merge in, or null to clear all
     */
    void setProperties(Properties props);

    void setProperty(String name, String value);
}
