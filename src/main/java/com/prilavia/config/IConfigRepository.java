package com.prilavia.config;

/**
 * A repository of entity containers, addressed by path (e.g. "/discovery/providers").
 */
public interface IConfigRepository {

    /**
     * @return The container at the path, or null when absent
     */
    IConfigSimpleEntityContainer getSimpleEntityContainer(String path);

    IConfigSimpleEntityContainer createSimpleEntityContainer(String path) throws EConfigException;

    /**
     * @param path
     *            The container path, "/" and the entity name
     * 
     * @return The entity, or null when absent
     */
    IConfigSimpleEntity getSimpleEntity(String path);
}
