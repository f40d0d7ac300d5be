/*
 * Describes one named discovery provider (its name, the class that implements it and a set of
 * extra properties) and moves it to and from a configuration repository. Descriptors are built in
 * memory through create, or read back through load and loadAll, which look under
 * /discovery/providers for one simple entity per provider name. save writes the properties plus a
 * Class entry naming the implementing class. load copies an entity's properties back and then
 * strips that Class entry, so it does not end up among the descriptor's own properties. The
 * overloads that take no repository use Config.getRepository().
 */
package com.prilavia.discovery;

import com.prilavia.config.Config;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigRepository;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

public final class DiscoveryProviderDescriptor extends DiscoveryObject {

    /**
     * Name and class name are fixed once the descriptor is built; only the contents of props
     * change, through setProperty, setProperties or the object handed out by getProperties.
     */
    private final String name;
    private final String className;
    private final Properties props;

    /**
     * Private so that instances come only from create, which first rejects a null name or class
     * name.
     */
    private DiscoveryProviderDescriptor(String name, String className) {
        super();
        this.name = name;
        this.className = className;
        this.props = new Properties();
    }

    /**
     * 
     * @return Gets the provider name
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the name of the class that implements IDiscoveryProvider for this provider
     * 
     * @return The provider's class name
     */
    public final String getClassName() {
        return className;
    }

    /**
     * Sets a property
     * 
     * @param name
     *            The name of the property
     * @param val
     *            The property value or null to remove the property
     */
    public final void setProperty(String name, String val) {
        // Properties is a Hashtable and rejects null values, so a null val becomes a removal
        // instead of being stored.
        if (val != null) {
            props.setProperty(name, val);
        }
        else {
            props.remove(name);
        }
    }

    /**
     * Sets properties
     * 
     * @param props
     *            The properties to set
     */
    public final void setProperties(Properties props) {
        // Merges into the existing properties: keys missing from the argument stay, and keys
        // present in both take the argument's value.
        this.props.putAll(props);
    }

    /**
     * Gets the provider properties
     * 
     * @return The provider properties
     */
    public final Properties getProperties() {
        // Returns the live object, not a copy, so edits to it change this descriptor; load relies
        // on this to drop the Class key.
        return props;
    }

    /**
     * Saves the discovery provider descriptor to some repository
     * 
     * @param repo
     *            The repository to which to save the descriptor
     * 
     * @throws EDiscoveryException
     *             On error
     */
    public final void save(IConfigRepository repo) throws EDiscoveryException {

        if (repo == null) {
            throw new IllegalArgumentException(
                    "configuration respository cannot be null");
        }
        try {
            // The providers container is created on the first save, so saving into a repository
            // that has none still works.
            IConfigSimpleEntityContainer container =
                    repo.getSimpleEntityContainer("/discovery/providers");
            if (container == null) {
                container =
                        repo
                                .createSimpleEntityContainer("/discovery/providers");
            }
            IConfigSimpleEntity entity =
                    container.getEntity(name);

            // An existing entity with this name is reused rather than a second one being created.
            if (entity == null) {
                entity =
                        container.createEntity(name);
            }

            // The null call comes before the current properties are written, and Class is set
            // after them, so the value from getClassName() is the one written last.
            entity.setProperties(null);
            entity.setProperties(props);
            entity.setProperty("Class", getClassName());

        }
        catch (EConfigException e) {
            // Repository errors surface as EDiscoveryException, with the config exception kept as
            // the cause.
            throw new EDiscoveryException(e);
        }
    }

    /**
     * Deletes the saved descriptor from some repository
     * 
     * @param repo
     *            The repository from which to delete the descriptor
     * 
     * @throws EDiscoveryException
     *             On error
     */
    public final void delete(IConfigRepository repo) throws EDiscoveryException {

        if (repo == null) {
            throw new IllegalArgumentException(
                    "configuration respository cannot be null");
        }
        IConfigSimpleEntityContainer container =
                repo.getSimpleEntityContainer("/discovery/providers");
        // When the container was never created there is nothing to delete, and no exception is
        // raised.
        if (container != null) {
            container.removeEntity(name);
        }
    }

    @Override
    public final String toString() {
        return "(" + name + ", '" + className + "', " + props + ")";
    }

    /* **********************************************************************
     *                             Construction
     * **********************************************************************/

    public static boolean exists(IConfigRepository repo, String name) {

        if (repo == null) {
            throw new IllegalArgumentException(
                    "configuration respository cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("provider name cannot be null");
        }
        // Builds the same path that load uses; for example, a provider named mcast is looked up at
        // /discovery/providers/mcast.
        return repo.getSimpleEntity("/discovery/providers/" + name) != null;
    }

    public static boolean exists(String name) {
        return exists(Config.getRepository(), name);
    }

    public static DiscoveryProviderDescriptor create(String name, String className) {
        if (name == null) {
            throw new IllegalArgumentException("provider name cannot be null");
        }
        if (className == null) {
            throw new IllegalArgumentException(
                    "provider class name cannot be null");
        }
        return new DiscoveryProviderDescriptor(name, className);
    }

    public static DiscoveryProviderDescriptor load(
            IConfigRepository repo,
            String name) throws EDiscoveryException {

        if (repo == null) {
            throw new IllegalArgumentException(
                    "configuration repository cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }

        IConfigSimpleEntity entity =
                repo
                        .getSimpleEntity("/discovery/providers/" + name);
        if (entity == null) {
            throw new EDiscoveryException("Provider '" + name + "' not found in repository");
        }
        else {
            String className =
                    entity.getProperty("Class", null);
            // Without a Class entry no provider can be instantiated, so the entity is rejected
            // instead of being returned without a class.
            if (className != null) {
                DiscoveryProviderDescriptor descriptor =
                        create(name, className);
                descriptor.setProperties(entity.getProperties());
                // save stores the class name as a Class property; removing it here leaves only the
                // provider's own settings in the properties.
                descriptor.getProperties().remove("Class");
                return descriptor;
            }
            else {
                throw new EDiscoveryException(
                        "Invalid provider configuration [Missing 'Class' property]");
            }
        }
    }

    public static DiscoveryProviderDescriptor load(String name)
            throws EDiscoveryException {
        if (name == null) {
            throw new IllegalArgumentException("name cannot be null");
        }
        return load(Config.getRepository(), name);
    }

    public static Set<DiscoveryProviderDescriptor> loadAll(IConfigRepository repo)
            throws EDiscoveryException {

        if (repo == null) {
            throw new IllegalArgumentException(
                    "configuration respository cannot be null");
        }

        // LinkedHashSet keeps the descriptors in the order in which the container iterates its
        // entities.
        Set<DiscoveryProviderDescriptor> providers = new LinkedHashSet<DiscoveryProviderDescriptor>();

        IConfigSimpleEntityContainer container =
                repo.getSimpleEntityContainer("/discovery/providers");
        // A repository with no providers container yields an empty set.
        if (container != null) {
            for (
            Iterator<IConfigSimpleEntity> iterator = container.iterator(); iterator.hasNext();) {
                IConfigSimpleEntity entity = iterator.next();
                try {
                    providers.add(load(repo, entity.getName()));
                }
                catch (EDiscoveryException e) {
                    // One bad entity aborts the whole load; the exception rethrown here names the
                    // provider and carries the original error only as text.
                    throw new EDiscoveryException(
                            "Failure in loading descriptor for provider '"
                                    + entity.getName() + "' [" + e.toString() + "]");
                }
            }
        }
        return providers;
    }

    public static Set<DiscoveryProviderDescriptor> loadAll()
            throws EDiscoveryException {
        return loadAll(Config.getRepository());
    }

}
