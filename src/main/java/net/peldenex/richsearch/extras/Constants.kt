/*
 * Maps each search syntax operator to the single character that denotes it.
 */
package net.peldenex.richsearch.extras

class Constants {
    enum class SyntaxOperators(
        val id: Char
    ){
        Space(' '),
        CompoundStart('('),
        CompoundEnd(')'),
        Is('+'),
        Not('-'),
        Or('|'),
        And('&'),
        BeginsOrEndsWith('~'),
        ExactMatch('"'),
        __Reserved__(':'),
    }
}
