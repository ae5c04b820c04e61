/*
 * Lists license kinds, each with its own id and short label. These ids are numbered separately
 * from License ids, and Unassigned, PublicDomain and Attribution have empty labels.
 */
package net.peldenex.contentlicense.models

enum class LicenseType(val id: Int, val shorthandName: String) {
    Unassigned(0, ""),
    PublicDomain(1, ""),
    Attribution(2, ""),
    Copyrighted(3, "Copyrighted"),
    OpenDatabaseLicense(5, "ODBL"),

    CreativeCommonsBy(10, "CC-BY"),
    CreativeCommonsByNc(11, "CC-BY-NC"),
    CreativeCommonsByNcNd(12, "CC-BY-NC-ND"),
    CreativeCommonsByNcSa(13, "CC-BY-NC-SA"),
    CreativeCommonsByNd(14, "CC-BY-ND"),
    CreativeCommonsBySa(15, "CC-BY-SA"),

    AfferoGeneralPublicLicense(20, "AGPL")
}
