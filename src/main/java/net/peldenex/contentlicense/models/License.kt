/*
 * Pairs a LicenseType with a version and url under an id, and derives a short display label from
 * them.
 */
package net.peldenex.contentlicense.models

class License(
        var licenseId: Int = 0,
        val licenseType: LicenseType,
        val version: LicenseVersion = LicenseVersion(),
        val url: String = ""
) {
    val shorthandText: String
        get() {
            // A type with no shorthand name gives an empty label whatever the version. If a, b, c
            // and d are all zero, only the name is shown; otherwise the label is the name, " v"
            // and the version text.
            if (licenseType.shorthandName.isEmpty()) {
                return ""
            } else if (version.a == 0 && version.b == 0 && version.c == 0 && version.d == 0) {
                return licenseType.shorthandName
            } else {
                val sb = StringBuilder()
                sb.append(licenseType.shorthandName)
                val versionString = version.toString()
                if (versionString.isNotEmpty()) {
                    sb.append(" v")
                    sb.append(versionString)
                }

                return sb.toString()
            }
        }
}
