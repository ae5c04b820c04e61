/*
 * Holds fixed string tokens; getValueAt throws for any index other than 0.
 */
package net.peldenex.momiji.app.processing.data

class Tokens {
    companion object {
        private val values = listOf<String>("momiji-executed")
        fun getValueAt(index: Int) = values[index]
    }
}
