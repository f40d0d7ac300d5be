package com.prilavia.config;

import java.util.Iterator;

/**
 * A named set of entities, kept in the order they were created.
 */
public interface IConfigSimpleEntityContainer {

    /** null when absent */
    IConfigSimpleEntity getEntity(String name);

    /**
     * The in-memory container throws for an empty, '/'-holding or existing name.
     */
    IConfigSimpleEntity createEntity(String name) throws EConfigException;

    void removeEntity(String name);

    Iterator<IConfigSimpleEntity> iterator();
}
