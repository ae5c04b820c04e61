/*
 * Hands out one PubSubHub per hub id through a process-wide singleton, creating a hub on first
 * request and returning that same instance afterwards. A null id or the main hub's id always
 * yields PubSubHub.mainHub, which never enters the map.
 */
package net.peldenex.pubsub

import java.util.TreeMap

class PubSubHubStore {
    companion object {
        private val singleton = PubSubHubStore()

        fun getPubSubHub(forHubId: String? = null): PubSubHub {
            return singleton.getPubSubHub(forHubId)
        }

        fun remove(hubId: String) {
            singleton.remove(hubId)
        }

        fun removeAll() {
            singleton.removeAll()
        }
    }

    /**
     * Guarded by the singleton's lock: the three methods that touch it are synchronized, so
     * concurrent callers cannot create two hubs for one id.
     */
    private val idToInstanceMap = TreeMap<String, PubSubHub>()
    @Synchronized
    private fun getPubSubHub(forHubId: String?): PubSubHub {
        if (forHubId != null && forHubId != PubSubHub.mainHub.hubId) {
            val hub: PubSubHub
            if (!idToInstanceMap.containsKey(forHubId))
            {
                hub = PubSubHub(forHubId)
                idToInstanceMap[forHubId] = hub
            } else
            {
                hub = idToInstanceMap[forHubId]!!
            }
            return hub
        } else
        {
            return PubSubHub.mainHub
        }
    }

    @Synchronized
    private fun remove(hubId: String) {
        idToInstanceMap.remove(hubId)
    }

    @Synchronized
    private fun removeAll() {
        idToInstanceMap.clear()
    }
}
