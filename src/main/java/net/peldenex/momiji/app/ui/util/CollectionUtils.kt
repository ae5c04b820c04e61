package net.peldenex.momiji.app.ui.util

class CollectionUtils {

    companion object {

        /**
         * Returns a preferred entry from the given Map.
         * If the Map includes an entry for the given language code, then returns that entry else returns the first entry
         * */
        fun getPreferredEntry(map: Map<String,Any>, languageCode: String): Any? {
            // An empty map gives null. Otherwise the result is never null, because values are
            // non-null Any.
            if (map.isEmpty()) {
                return null
            }

            // If map has an entry for current language then return it
            if(map.containsKey(languageCode)) {
                return map[languageCode]!!
            }

            // Return the first entry by default
            val firstEntry: Any? = map.values.first()
            return firstEntry
        }
    }
}
