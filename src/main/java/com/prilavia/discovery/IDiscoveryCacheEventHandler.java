package com.prilavia.discovery;

/**
 * The interface to be implemented by all listeners for discovery related events (i.e. events coming from
 * discovery-specific cache)
 */
public interface IDiscoveryCacheEventHandler {

    /**
     * The type of eventData depends on eventId: DiscoveryCacheAddEventData for EVENT_ENTITY_ADD
     * and DiscoveryCacheRemoveEventData for EVENT_ENTITY_REMOVE. Handlers cast accordingly.
     */
    void onEvent(IDiscoveryCache cache, int eventId, Object eventData);
}
