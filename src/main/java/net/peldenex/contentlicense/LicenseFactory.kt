/*
 * Keeps a fixed registry of License objects keyed by integer id and answers lookups against it.
 * All state lives in the companion object: a few id constants, one read-only map built once, and
 * three functions that read that map by id, by url, or in full. No call order is needed and
 * nothing writes to the map. Each lookup hands back the stored License objects themselves rather
 * than copies, so every caller sees the same instances.
 */
package net.peldenex.contentlicense

import net.peldenex.contentlicense.models.License
import net.peldenex.contentlicense.models.LicenseType
import net.peldenex.contentlicense.models.LicenseVersion

/**
 * Holds no instance state; every member lives in the companion object, so callers go through the
 * class name and an instance offers nothing extra.
 */
class LicenseFactory {

    /**
     * Initialised once, on first access to the class, which builds the whole map below in one go.
     */
    companion object {
        /**
         * Public ids for the entries outside the Creative Commons block. Each is both the key and
         * the licenseId of its map entry, so changing a value moves that entry to a new id. Id 0
         * and ids 100 to 129 have no constant.
         */
        val LicenseIdPublicDomain = 1
        val LicenseIdAttribution = 2
        val LicenseIdCopyrighted = 3
        /**
         * License id 10 is not LicenseType id 10. This entry's type is OpenDatabaseLicense, whose
         * own id is 5, while LicenseType id 10 is CreativeCommonsBy.
         */
        val LicenseIdOpenDatabaseLicenseV1 = 10
        /**
         * This is the only entry above 129, and its LicenseType id is 20, which again differs from
         * the license id.
         */
        val LicenseIdAfferoGeneralPublicLicense = 200

        /**
         * Each key must equal the licenseId of the License it maps to, since getLicenseById goes
         * by key while callers read licenseId from the result. Creative Commons ids run in blocks
         * of five per family: 100 to 104 by, 105 to 109 by-nc, 110 to 114 by-nc-nd, 115 to 119
         * by-nc-sa, 120 to 124 by-nd and 125 to 129 by-sa, each block in the same version order.
         * mapOf keeps declaration order, and a repeated key keeps only the last pair, so a
         * duplicate id silently replaces an earlier entry.
         */
        private val idToLicenseMap: Map<Int, License> = mapOf(
                Pair(
                        0, License(
                        licenseId = 0,
                        licenseType = LicenseType.Unassigned,
                        version = LicenseVersion(),
                )
                ),
                Pair(
                        LicenseIdPublicDomain, License(
                        licenseId = LicenseIdPublicDomain,
                        licenseType = LicenseType.PublicDomain,
                        version = LicenseVersion(),
                )
                ),
                Pair(
                        LicenseIdAttribution, License(
                        licenseId = LicenseIdAttribution,
                        licenseType = LicenseType.Attribution,
                        version = LicenseVersion(),
                )
                ),
                Pair(
                        LicenseIdCopyrighted, License(
                        licenseId = LicenseIdCopyrighted,
                        licenseType = LicenseType.Copyrighted,
                        version = LicenseVersion(),
                )
                ),
                // Public Open Database License Version 1.0
                Pair(
                        LicenseIdOpenDatabaseLicenseV1, License(
                        licenseId = LicenseIdOpenDatabaseLicenseV1,
                        licenseType = LicenseType.OpenDatabaseLicense,
                        version = LicenseVersion(1),
                        url = "https://opendatacommons.org/licenses/odbl/1-0/"
                )
                ),

                // Creative Commons Attribution
                Pair(
                        100, License(
                        licenseId = 100,
                        licenseType = LicenseType.CreativeCommonsBy,
                        version = LicenseVersion(1),
                        url = "https://creativecommons.org/licenses/by/1.0/"
                )
                ),
                Pair(
                        101, License(
                        licenseId = 101,
                        licenseType = LicenseType.CreativeCommonsBy,
                        version = LicenseVersion(2),
                        url = "https://creativecommons.org/licenses/by/2.0/"
                )
                ),
                Pair(
                        102, License(
                        licenseId = 102,
                        licenseType = LicenseType.CreativeCommonsBy,
                        version = LicenseVersion(2, 5),
                        url = "https://creativecommons.org/licenses/by/2.5/"
                )
                ),
                Pair(
                        103, License(
                        licenseId = 103,
                        licenseType = LicenseType.CreativeCommonsBy,
                        version = LicenseVersion(3),
                        url = "https://creativecommons.org/licenses/by/3.0/"
                )
                ), Pair(
                104, License(
                licenseId = 104,
                licenseType = LicenseType.CreativeCommonsBy,
                version = LicenseVersion(4),
                url = "https://creativecommons.org/licenses/by/4.0/"
        )
        ),

                // Creative Commons Attribution-NonCommercial
                Pair(
                        105, License(
                        licenseId = 105,
                        licenseType = LicenseType.CreativeCommonsByNc,
                        version = LicenseVersion(1),
                        url = "https://creativecommons.org/licenses/by-nc/1.0/"
                )
                ),
                Pair(
                        106, License(
                        licenseId = 106,
                        licenseType = LicenseType.CreativeCommonsByNc,
                        version = LicenseVersion(2),
                        url = "https://creativecommons.org/licenses/by-nc/2.0/"
                )
                ),
                Pair(
                        107, License(
                        licenseId = 107,
                        licenseType = LicenseType.CreativeCommonsByNc,
                        version = LicenseVersion(2, 5),
                        url = "https://creativecommons.org/licenses/by-nc/2.5/"
                )
                ),
                Pair(
                        108, License(
                        licenseId = 108,
                        licenseType = LicenseType.CreativeCommonsByNc,
                        version = LicenseVersion(3),
                        url = "https://creativecommons.org/licenses/by-nc/3.0/"
                )
                ), Pair(
                109, License(
                licenseId = 109,
                licenseType = LicenseType.CreativeCommonsByNc,
                version = LicenseVersion(4),
                url = "https://creativecommons.org/licenses/by-nc/4.0/"
        )
        ),

                // Creative Commons Attribution-NonCommercial-NoDerivs
                Pair(
                        110, License(
                        licenseId = 110,
                        licenseType = LicenseType.CreativeCommonsByNcNd,
                        version = LicenseVersion(1),
                        url = "https://creativecommons.org/licenses/by-nc-nd/1.0/"
                )
                ),
                Pair(
                        111, License(
                        licenseId = 111,
                        licenseType = LicenseType.CreativeCommonsByNcNd,
                        version = LicenseVersion(2),
                        url = "https://creativecommons.org/licenses/by-nc-nd/2.0/"
                )
                ),
                Pair(
                        112, License(
                        licenseId = 112,
                        licenseType = LicenseType.CreativeCommonsByNcNd,
                        version = LicenseVersion(2, 5),
                        url = "https://creativecommons.org/licenses/by-nc-nd/2.5/"
                )
                ),
                Pair(
                        113, License(
                        licenseId = 113,
                        licenseType = LicenseType.CreativeCommonsByNcNd,
                        version = LicenseVersion(3),
                        url = "https://creativecommons.org/licenses/by-nc-nd/3.0/"
                )
                ), Pair(
                114, License(
                licenseId = 114,
                licenseType = LicenseType.CreativeCommonsByNcNd,
                version = LicenseVersion(4),
                url = "https://creativecommons.org/licenses/by-nc-nd/4.0/"
        )
        ),

                // Creative Commons Attribution-NonCommercial-ShareAlike
                Pair(
                        115, License(
                        licenseId = 115,
                        licenseType = LicenseType.CreativeCommonsByNcSa,
                        version = LicenseVersion(1),
                        url = "https://creativecommons.org/licenses/by-nc-sa/1.0/"
                )
                ),
                Pair(
                        116, License(
                        licenseId = 116,
                        licenseType = LicenseType.CreativeCommonsByNcSa,
                        version = LicenseVersion(2),
                        url = "https://creativecommons.org/licenses/by-nc-sa/2.0/"
                )
                ),
                Pair(
                        117, License(
                        licenseId = 117,
                        licenseType = LicenseType.CreativeCommonsByNcSa,
                        version = LicenseVersion(2, 5),
                        url = "https://creativecommons.org/licenses/by-nc-sa/2.5/"
                )
                ),
                Pair(
                        118, License(
                        licenseId = 118,
                        licenseType = LicenseType.CreativeCommonsByNcSa,
                        version = LicenseVersion(3),
                        url = "https://creativecommons.org/licenses/by-nc-sa/3.0/"
                )
                ), Pair(
                119, License(
                licenseId = 119,
                licenseType = LicenseType.CreativeCommonsByNcSa,
                version = LicenseVersion(4),
                url = "https://creativecommons.org/licenses/by-nc-sa/4.0/"
        )
        ),

                // Creative Commons Attribution-NoDerivs
                Pair(
                        120, License(
                        licenseId = 120,
                        licenseType = LicenseType.CreativeCommonsByNd,
                        version = LicenseVersion(1),
                        url = "https://creativecommons.org/licenses/by-nd/1.0/"
                )
                ),
                Pair(
                        121, License(
                        licenseId = 121,
                        licenseType = LicenseType.CreativeCommonsByNd,
                        version = LicenseVersion(2),
                        url = "https://creativecommons.org/licenses/by-nd/2.0/"
                )
                ),
                Pair(
                        122, License(
                        licenseId = 122,
                        licenseType = LicenseType.CreativeCommonsByNd,
                        version = LicenseVersion(2, 5),
                        url = "https://creativecommons.org/licenses/by-nd/2.5/"
                )
                ),
                Pair(
                        123, License(
                        licenseId = 123,
                        licenseType = LicenseType.CreativeCommonsByNd,
                        version = LicenseVersion(3),
                        url = "https://creativecommons.org/licenses/by-nd/3.0/"
                )
                ), Pair(
                124, License(
                licenseId = 124,
                licenseType = LicenseType.CreativeCommonsByNd,
                version = LicenseVersion(4),
                url = "https://creativecommons.org/licenses/by-nd/4.0/"
        )
        ),

                // Creative Commons Attribution-ShareAlike
                Pair(
                        125, License(
                        licenseId = 125,
                        licenseType = LicenseType.CreativeCommonsBySa,
                        version = LicenseVersion(1),
                        url = "https://creativecommons.org/licenses/by-sa/1.0/"
                )
                ),
                Pair(
                        126, License(
                        licenseId = 126,
                        licenseType = LicenseType.CreativeCommonsBySa,
                        version = LicenseVersion(2),
                        url = "https://creativecommons.org/licenses/by-sa/2.0/"
                )
                ),
                Pair(
                        127, License(
                        licenseId = 127,
                        licenseType = LicenseType.CreativeCommonsBySa,
                        version = LicenseVersion(2, 5),
                        url = "https://creativecommons.org/licenses/by-sa/2.5/"
                )
                ),
                Pair(
                        128, License(
                        licenseId = 128,
                        licenseType = LicenseType.CreativeCommonsBySa,
                        version = LicenseVersion(3),
                        url = "https://creativecommons.org/licenses/by-sa/3.0/"
                )
                ), Pair(
                129, License(
                licenseId = 129,
                licenseType = LicenseType.CreativeCommonsBySa,
                version = LicenseVersion(4),
                url = "https://creativecommons.org/licenses/by-sa/4.0/"
        )
        ),

                // Affero General Public License Version 3.0
                Pair(
                        LicenseIdAfferoGeneralPublicLicense, License(
                        licenseId = LicenseIdAfferoGeneralPublicLicense,
                        licenseType = LicenseType.AfferoGeneralPublicLicense,
                        version = LicenseVersion(3),
                        url = "https://www.gnu.org/licenses/agpl-3.0.en.html"
                )
                )
        )

        /**
         * Looks the id up directly by key; any id without an entry, such as 4, 5 or 130, returns
         * null. Id 0 is present and gives the Unassigned entry. The result is the stored instance,
         * so a change to its mutable licenseId is seen by every later lookup while its key stays
         * the same.
         */
        fun getLicenseById(licenseId: Int): License? {
            // Indexing the map returns null on a miss instead of throwing, which is why the result
            // type is nullable.
            return idToLicenseMap[licenseId]
        }

        /**
         * Scans the values in declaration order and returns the first whose url equals the
         * argument ignoring case, or null if none does. The comparison is otherwise exact, so a
         * value that differs only by a trailing slash, the scheme or surrounding whitespace finds
         * nothing. The entries for ids 0 to 3 all keep the default url, so a match on that value
         * always yields the id 0 entry and never ids 1 to 3.
         */
        fun getLicenseByUrl(url: String): License? {
            // Costs a pass over all 36 entries on every call, since no index by url is kept.
            return idToLicenseMap.values.find { it.url.equals(url, true) }
        }

        /**
         * Copies the map's values into a new list, so changing the list does not touch the
         * registry, though its elements are still the shared License instances. The order follows
         * declaration, from the Unassigned id 0 entry through 200. The id 0 entry is included, so
         * callers offering a choice of licenses get it as well.
         */
        fun getAllLicenses(): List<License> {
            return idToLicenseMap.values.toList()
        }

    }

}
