/*
 * Keeps configuration in memory as containers keyed by path, each holding named entities of string
 * properties. createSimpleEntityContainer checks the path and registers an empty Container,
 * createEntity checks a name and adds an Entity to that container, and getSimpleEntity splits a
 * full path at its last slash to find the container and then the entity. The repository and
 * container methods are synchronized on their own object, so each map is changed by one thread at
 * a time.
 */
package com.prilavia.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * A configuration repository held in memory.
 */
public final class ConfigRepository implements IConfigRepository {

    private static final class Container implements IConfigSimpleEntityContainer {

        /**
         * Insertion order is kept, so iterator() lists entities in the order they were created.
         */
        private final LinkedHashMap<String, IConfigSimpleEntity> entities = new LinkedHashMap<String, IConfigSimpleEntity>();

        @Override
        public synchronized IConfigSimpleEntity getEntity(String name) {
            return entities.get(name);
        }

        @Override
        public synchronized IConfigSimpleEntity createEntity(String name) throws EConfigException {
            // A slash in the name would make the entity unreachable through getSimpleEntity, which
            // splits the path at its last slash.
            if (name.isEmpty() || name.indexOf('/') != -1) {
                throw new EConfigException("invalid entity name '" + name + "'");
            }
            if (entities.containsKey(name)) {
                throw new EConfigException("entity '" + name + "' already exists");
            }
            Entity entity = new Entity(name);
            entities.put(name, entity);
            return entity;
        }

        @Override
        public synchronized void removeEntity(String name) {
            entities.remove(name);
        }

        @Override
        public synchronized Iterator<IConfigSimpleEntity> iterator() {
            // Iterates a copy, so entities may be created or removed while a caller walks it
            // without a ConcurrentModificationException.
            return new ArrayList<IConfigSimpleEntity>(entities.values()).iterator();
        }
    }

    private static final class Entity implements IConfigSimpleEntity {

        private final String name;
        private final Properties props = new Properties();

        private Entity(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getProperty(String name, String dflt) {
            return props.getProperty(name, dflt);
        }

        @Override
        public Properties getProperties() {
            Properties copy = new Properties();
            copy.putAll(props);
            return copy;
        }

        @Override
        public void setProperties(Properties props) {
            // Keys missing from props keep their old values, e.g. {a=1,b=2} given {b=3} becomes
            // {a=1,b=3}.
            if (props == null) {
                this.props.clear();
            }
            else {
                this.props.putAll(props);
            }
        }

        @Override
        public void setProperty(String name, String value) {
            props.setProperty(name, value);
        }
    }

    private final HashMap<String, Container> containers = new HashMap<String, Container>();

    @Override
    public synchronized IConfigSimpleEntityContainer getSimpleEntityContainer(String path) {
        return containers.get(path);
    }

    @Override
    public synchronized IConfigSimpleEntityContainer createSimpleEntityContainer(String path) throws EConfigException {
        // E.g. "/discovery/providers" passes, while "discovery", "/", "/a/" and "/a//b" are
        // refused.
        if (path == null || !path.startsWith("/") || path.endsWith("/") || path.contains("//")) {
            throw new EConfigException("malformed container path '" + path + "'");
        }
        if (containers.containsKey(path)) {
            throw new EConfigException("container '" + path + "' already exists");
        }
        Container container = new Container();
        containers.put(path, container);
        return container;
    }

    @Override
    public IConfigSimpleEntity getSimpleEntity(String path) {
        int slash = path.lastIndexOf('/');
        // E.g. "/discovery/providers/x" gives container "/discovery/providers" and entity "x". A
        // path with no slash gives null, and "/x" looks up container "", which
        // createSimpleEntityContainer never accepts, so it also gives null.
        IConfigSimpleEntityContainer container = slash < 0 ? null : getSimpleEntityContainer(path.substring(0, slash));
        return container == null ? null : container.getEntity(path.substring(slash + 1));
    }
}
