package com.prilavia.config;

/**
 * A repository of entity containers, addressed by path (e.g. "/discovery/providers").
 */
public interface IConfigRepository {

    /** null when absent */
    IConfigSimpleEntityContainer getSimpleEntityContainer(String path);

    /**
     * The in-memory repository throws for a malformed path or one that already exists.
     */
    IConfigSimpleEntityContainer createSimpleEntityContainer(String path) throws EConfigException;

    /**
     * @param path
     *            The container path, "/" and the entity name
     * @return null when absent
     */
    IConfigSimpleEntity getSimpleEntity(String path);
}
