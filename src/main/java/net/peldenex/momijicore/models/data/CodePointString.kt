/*
 * Stores text as a list of Unicode code points and rebuilds the String from them each time value
 * is read. A list argument is copied, a String is split into its code points, and a null String
 * gives an empty value. toString shows a fixed label rather than the content.
 */
package net.peldenex.momijicore.models.data

class CodePointString
{
    private var codePoints: List<Int> = mutableListOf()

    val value: String
        get()
        {
            val sb = StringBuilder()
            this.codePoints.forEach {
                sb.appendCodePoint(it)
            }

            return sb.toString()
        }

    override fun toString(): String
    {
        return "<CodePointString>"
    }

    constructor(any: Any?)
    {
        this.codePoints = mutableListOf<Int>()

        // A null argument runs both branches and ends empty; any type other than List or String
        // leaves the list empty.
        if(any == null || any is List<*>)
            this.codePoints = (any as List<Int>?) ?: mutableListOf()

        if(any == null || any is String)
            setValueFromString(any as String?)
    }

    constructor(codePoints: List<Int>)
    {
        this.codePoints = codePoints.toMutableList()
    }

    constructor(value: String?)
    {
        this.codePoints = mutableListOf()
        setValueFromString(value)
    }

    private fun setValueFromString(value: String?)
    {
        val codePoints = mutableListOf<Int>()

        value?.let {
            for (cp in it.codePoints())
            {
                codePoints.add(cp)
            }
        }

        this.codePoints = codePoints
    }
}
