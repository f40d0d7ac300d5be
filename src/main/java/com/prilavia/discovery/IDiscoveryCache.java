package com.prilavia.discovery;

import com.prilavia.lang.XString;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.List;
import java.util.Set;

/**
 * Times and ages are shorts, so the largest is 32767. get returns null when nothing matches,
 * matches returns an empty set rather than null, remove(type, name) returns null when absent and
 * remove(entity) returns false. create only builds an entity; add puts it in the cache and starts
 * ageing. Any sequence of calls that must be atomic, such as get followed by remove, can
 * synchronize on getCacheLock, which is the lock the cache uses for its own operations. Handlers
 * receive EVENT_ENTITY_ADD with DiscoveryCacheAddEventData and EVENT_ENTITY_REMOVE with
 * DiscoveryCacheRemoveEventData.
 */
public interface IDiscoveryCache {

    /**
     * Bit 0, value 1, for open(int); combine flags with bitwise OR. It has the same value as
     * DiscoveryCacheFactory.FLG_NO_AUTOOPEN, but that flag goes to createCache, so the two must
     * not be mixed up.
     */
    public final static int FLG_OPEN_SUPPRESS_SHUTDOWN_HOOK = 1 << 0;

    /**
     * 
     * @return The minimum amount of time (e.g. seconds) this cache will allow elapse before is assumes that some other
     *         specific node is dead. Note that the precision of this time is depedant on the actual discover impl.
     *         Existence notifications between intervals may be lost or spotty.
     * 
     * @see IDiscoveryCache#getMaxEntityAge
     */
    public short getInitWaitTime();

    /**
     * 
     * @return The maximum amount of time (e.g. seconds) that a entity without notifications will have in the cache
     *         before it is allowed to be automatically evicted. Note that the precision of this time is depedant on the
     *         actual discover impl. Existence notifications between intervals may be lost or spotty.
     * 
     * @see IDiscoveryCache#getInitWaitTime
     */
    public short getMaxEntityAge();

    /**
     * 
     * @return The maximum amount of time (e.g. seconds) that will be allowed to elapse before a member is assumed to be
     *         dead. Note that the precision of this time is depedant on the actual discover impl. Existence
     *         notifications betwen intervals may be lost or spotty.
     */
    public short getMaxEsaLoss();

    /**
     * 
     * @return The local "full" name of this local instane as it was understood/assigned by pass to
     *         DiscoveryCacheFactory.createCache
     * 
     * @see IDiscoveryCache#getLocalMemberNameAsRaw
     * @see DiscoveryCacheFactory#createCache(String,int)
     */
    public String getLocalMemberName();

    /**
     * 
     * @return An equivalent representation of the result of IDiscoveryCache.getLocalMemberName() as returned as an
     *         XString
     * 
     * @see IDiscoveryCache#getLocalMemberName
     */
    public XString getLocalMemberNameAsRaw();

    /**
     * Opens this cache (including properly intiailizing it for discovery purposes).
     * 
     * Opening a cache will result in discovery related notifications being sent to all interested parties.
     * 
     * 
     * @param flags
     *            Flags for opening
     * 
     * @throws EDiscoveryException
     *             On error
     */
    public void open(int flags) throws EDiscoveryException;

    /**
     * 
     * @see IDiscoveryCache#open(int)
     */
    public void open() throws EDiscoveryException;

    /**
     * 
     * @return true IFF open has been called.
     */
    public boolean opened();

    /**
     * Adds an event handler to this cache
     * 
     * @param handler
     *            The handler to add
     */
    public void addEventHandler(IDiscoveryCacheEventHandler handler);

    /**
     * Removes a previously added event handler to this cache
     * 
     * @param handler
     *            The handler to remove
     */
    public void removeEventHandler(IDiscoveryCacheEventHandler handler);

    /**
     * This object being returned here will be the exact same synchronized on during all synchronized operations on this
     * object
     * 
     * @return An object on which all cache related operations will be sync'd
     */
    public Object getCacheLock();

    /**
     * Creates a new discovery node object
     * 
     * @param typeName
     *            The name of the service type to which this discovery node is associated.
     * 
     * @param nodeName
     *            The name of the discover node for which to obtain the remote node entry
     * 
     * @param addressDescriptors
     *            The addresses that the member hosts (i.e. connnections/listeners to create during entity creation)
     * 
     * @return The created node
     * 
     * @see IDiscoveryEntity
     */
    public IDiscoveryEntity create(
            String typeName,
            String nodeName,
            List<UtlAddressDescriptor> addressDescriptors);

    /**
     * Adds a discovery node object to this cache and starts its ageing and notification if enabled
     * 
     * @param note
     *            The node to be added
     * 
     * @see IDiscoveryEntity
     */
    public void add(IDiscoveryEntity note);

    /**
     * Creates and adds a new discovery node object to this cache
     * 
     * @param typeName
     *            The name of the service type to which this discovery node is associated.
     * 
     * @param nodeName
     *            The name of the discover node for which to obtain the remote node entry
     * 
     * @param addressDescriptors
     *            The addresses that the member hosts (i.e. connnections/listeners to create during entity creation)
     * 
     * @see IDiscoveryEntity
     */
    public void add(
            String typeName,
            String nodeName,
            List<UtlAddressDescriptor> addressDescriptors);

    /**
     * 
     * @param typeName
     *            The name of the service type to which the discovery node is associated.
     * @param nodeName
     *            The name of the discover node for which to obtain the remote node entry
     * 
     * @return The discovery node corresponsing to the provided type and member IDs if it is found; null otherwise
     */
    public IDiscoveryEntity get(String typeName, String nodeName);

    /**
     * <p>
     * Removes the given node entry from the cache. If expired or not found, ignored.
     * </p>
     * 
     * @param typeName
     *            The name of the service type to which the discovery node is associated.
     * 
     * @param nodeName
     *            The name of the discover node for which to obtain the remote node entry
     * 
     * @return The removed node (if present); null otherwise
     * 
     * 
     * @see IDiscoveryEntity
     */
    public IDiscoveryEntity remove(String typeName, String nodeName);

    /**
     * Removes the given node entry from the cache. If expired or not found, ignored.
     * 
     * @param note
     *            The node to remove.
     * 
     * @return true on success; false otherwise
     */
    public boolean remove(IDiscoveryEntity note);

    /**
     * Finds all notes belonging to a instance that match the given type/name
     * 
     * @param typeName
     *            The type for which to match remote node entries. Note that this does not support wild card matching at
     *            this time.
     * 
     * @param nodeName
     *            The name for which to match remote node entries. Note that this does not support wild card matching at
     *            this time.
     * 
     * @return All notes for the given instance that match the given filters. Returns an empty set if there are no
     *         entries.
     */
    public Set<IDiscoveryEntity> matches(String typeName, String nodeName);

    /**
     * Finds all notes with at least one entry that matches the given type name (wildcards not supported).
     * 
     * @param typeName
     *            The type for which to match remote node entries. Note that this does not support wild card matching at
     *            this time.
     * 
     * @return All notes for the given instance that match the given filters. Returns an empty set if there are no
     *         entries.
     */
    public Set<IDiscoveryEntity> matches(String typeName);

    /**
     * Suspends ageing of notes (e.g. until some late join operation is being completed)
     */
    public void suspendAgeing();

    /**
     * resumes ageing of notes. Starts ageing notes again
     */
    public void resumeAgeing();

    /**
     * @return number of entities in the cache
     */
    public int size();
    
    /**
     * 
     * @return true IFF the cache is closed
     */
    public boolean closed();

    /**
     * Shutdown/close the cache.
     */
    public void close();
}
