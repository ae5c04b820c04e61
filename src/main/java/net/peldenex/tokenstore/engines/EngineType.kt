/*
 * Engines DbManagerFactory can build; getId gives each a fixed number.
 */
package net.peldenex.tokenstore.engines

enum class EngineType(private val id: Int, humanReadable: String) {

    Test(0, "Test"),
    SQLite(1, "SQLite"),
    ;

    fun getId() = this.id
}
