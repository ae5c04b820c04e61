/*
 * Holds an image URL with a description, which is empty unless one is given at construction.
 */
package net.peldenex.momijicore.models.callingcards.images

class FullCallingCardImage
{
    val url: String
    val description: String

    constructor(url: String, description: String = "")
    {
        this.url = url
        this.description = description
    }
}
