package com.prilavia.discovery;

import com.prilavia.lang.XString;
import com.prilavia.raw.RawUUID;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.List;
import java.util.UUID;

/**
 * Each identifying value comes both as a String and in raw form, and the two must agree. Ages are
 * in seconds, stored as short, so at most 32767. getCache may return null for an entity that is in
 * no cache. Caches look entities up by type and name.
 */
public interface IDiscoveryEntity {

    /**
     * 
     * @return Back reference to the cache in which this entity resides (if any)
     */
    public IDiscoveryCache getCache();

    /**
     * 
     * @return A name that uniquely identifies the owner of the entity
     */
    public String getOwner();

    /**
     * 
     * @return An XString containing a name that uniquely identifies the owner of the entity
     */
    public XString getOwnerAsRaw();

    /**
     * 
     * @return A type name describing the node
     */
    public String getType();

    /**
     * 
     * @return An XString containing the type name describing the node
     */
    public XString getTypeAsRaw();

    /**
     * 
     * @return The name of the entity
     */
    public String getName();

    /**
     * 
     * @return An XString containing the name of the entity
     */
    public XString getNameAsRaw();

    /**
     * 
     * @return The UUID of the member's process owner instance
     */
    public UUID getInstance();

    /**
     * 
     * @return An raw UUID containing the member's process owner instance
     */
    public RawUUID getInstanceAsRaw();

    /**
     * 
     * @return The hostname for this entity
     */
    public String getHost();

    /**
     * 
     * @return An XString containing the hostname for this entity
     */
    public XString getHostAsRaw();

    /**
     * 
     * @return The maximum age (in seconds) that this entity expects the discover note to be refreshed before being
     *         evicted from the local cache
     */
    public short getMaxAge();

    /**
     * 
     * @return The age (in seconds) for this local entity
     */
    public short getAge();

    /**
     * 
     * @return True IFF this entity was discovered
     */
    public boolean wasDiscovered();

    /**
     * 
     * @return The set of address to which connects can be attempted to reach this node
     */
    public List<UtlAddressDescriptor> getAddressDescriptors();
}
