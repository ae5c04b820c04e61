/*
 * Lists client kinds, each carrying a fixed integer id.
 */
package net.peldenex.webdownloader.models

enum class ClientType (val id: Int){
    Unassigned(0),
    Bot(1),
    UserFacingApp(2)
}
