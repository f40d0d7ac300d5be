package com.prilavia.discovery;

/**
 * <p>
 * The DiscoveryCacheEvents class describes all the event related structures associated with discovery caches.
 * </p>
 * <p>
 * It declares all possible event identifiers ( <code>EVENT_ENTITY_ADD</code>, <code>EVENT_ENTITY_REMOVE</code>)
 * as well as the underlying data strutures that maybe passed to <code>IDiscoveryCacheEventHandler.onEvent()</code>
 * during event dispatch.
 * </p>
 */
public final class DiscoveryCacheEvents {

    /**
     * Event identifer for <code>IDiscoveryCacheEventHandler</code> to identify when a entity is added to the cache.
     */
    public final static int EVENT_ENTITY_ADD = 0;

    /**
     * Describes the underlying data passed through <code>IDiscoveryCacheEventHandler.onEvent()</code> when a entity has
     * been added to the cache.
     */
    public static class DiscoveryCacheAddEventData {

        /**
         * Gets the discovery entity (if any) that this entity displaced.
         */
        public final IDiscoveryEntity oldEntity;

        /**
         * Gets the discovery entity that was just added.
         */
        public final IDiscoveryEntity newEntity;

        /**
         * References are stored exactly as given, with no null checks and no copying; the fields
         * are final, so the event data cannot change after dispatch.
         */
        public DiscoveryCacheAddEventData(IDiscoveryEntity oldEntity, IDiscoveryEntity newEntity) {
            this.oldEntity = oldEntity;
            this.newEntity = newEntity;
        }

        @Override
        public String toString() {
            // String concatenation prints a missing entity as "null", e.g. "[old=null new=...]"
            // for an add that displaced nothing.
            return "[old=" + oldEntity + " new=" + newEntity + "]";
        }
    }

    /**
     * Event identifer for <code>IDiscoveryCacheEventHandler</code> to identify when a entity is removed from the cache.
     */
    public final static int EVENT_ENTITY_REMOVE = 1;

    /**
     * <p>
     * Describes the various mechanisms that can result in the removal of an entisty from the cache.
     * </p>
     * <p>
     * These accompany <code>EVENT_ENTITY_REMOVE</code> events.
     * </p>
     */
    public static enum EntityRemovalCause {

        /**
         * The entity being removed was explicitly removed by a direct call to <code>IDiscoveryCache.remove</code>.
         */
        ExplicitLocal,

        /**
         * The entity being removed was explicitly removed by a remote discovery cache using this or some other cache.
         */
        ExplicitRemote,

        /**
         * The entity being removed expired automatically during age sweep.
         */
        Expired
    }

    /**
     * Describes the underlying data passed through <code>IDiscoveryCacheEventHandler.onEvent()</code> when a entity has
     * been removed from the cache.
     */
    public static class DiscoveryCacheRemoveEventData {
        /**
         * Gets the entity being removed.
         */
        public final IDiscoveryEntity removedEntity;

        /**
         * Gets the mechanism that resulted in the removal of the entity.
         */
        public final EntityRemovalCause cause;

        /**
         * Stored as given with no checks; the cause tells a handler whether the removal was local,
         * remote or due to ageing.
         */
        public DiscoveryCacheRemoveEventData(IDiscoveryEntity removedEntity, EntityRemovalCause cause) {
            this.removedEntity = removedEntity;
            this.cause = cause;
        }

        @Override
        public String toString() {
            // Uses the same bracketed format as the add event data, so both log alike.
            return "[removed=" + removedEntity + ", cause=" + cause + "]";
        }
    }
}
