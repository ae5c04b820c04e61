/*
 * Builds the list of map targets the app offers once per process, and finds one by UUID. Both
 * available and getMapOpener go through lazyInitAvailable, so the first call fixes the list for
 * all later ones.
 */
package net.peldenex.momijicore.services

import java.util.UUID

import net.peldenex.momijicore.services.apps.AppleMapsOpener
import net.peldenex.momijicore.services.sites.OpenStreetMapOpener
import net.peldenex.momijicore.utils.EnvironmentUtils

class MapOpenerFactory {
    companion object {
        private var availableCache: List<MapOpener>? = null

        val available: List<MapOpener>
            get() {
                return lazyInitAvailable()
            }

        /**
         * Linear scan; an unknown UUID gives null.
         */
        fun getMapOpener(uuid: UUID): MapOpener? {
            val avail = lazyInitAvailable()
            for (mapOpener in avail) {
                if (mapOpener.uuid == uuid) {
                    return mapOpener
                }
            }
            return null
        }

        private fun lazyInitAvailable(): List<MapOpener> {
            if (availableCache == null) {
                val result = mutableListOf<MapOpener>()
                // OpenStreetMap always comes first; Apple Maps is appended only when
                // EnvironmentUtils reports macOS, so on macOS the list has two entries.
                result.add(OpenStreetMapOpener())
                result.addAll(getMacOsSpecific())

                availableCache = result
            }
            return availableCache!!
        }

        private fun getMacOsSpecific(): List<MapOpener> {
            val result = mutableListOf<MapOpener>()
            val macOs: Boolean = EnvironmentUtils.isRunningInMacOs()
            if (macOs) {
                result.add(AppleMapsOpener())
            }
            return result
        }
    }
}
