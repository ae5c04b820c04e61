/*
 * Checks that ConditionParser turns a rich-search query string into a Condition tree, and that a
 * failed parse returns null and leaves the reason and character index in the parser's error. Trees
 * are compared through outline, which turns each node into one indented text line. A single list
 * equality therefore checks structure, combinations, negations, match types and values together. A
 * new parser is made for each query because one instance accepts only one parse call.
 */
package lib

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import net.peldenex.richsearch.models.Condition
import net.peldenex.richsearch.models.ConditionCombination.And
import net.peldenex.richsearch.models.ConditionCombination.Or
import net.peldenex.richsearch.models.ConditionCombination.Unassigned
import net.peldenex.richsearch.models.ConditionOperation.False
import net.peldenex.richsearch.models.ConditionOperation.True
import net.peldenex.richsearch.models.ConditionType.BeginsWith
import net.peldenex.richsearch.models.ConditionType.Contains
import net.peldenex.richsearch.models.ConditionType.EndsWith
import net.peldenex.richsearch.models.ConditionType.Matches
import net.peldenex.richsearch.parsing.ConditionParser
import net.peldenex.richsearch.parsing.ParsingError.Reason

/** The rich-search syntax the search box accepts, parsed into a condition tree. */
class ConditionParserTest {

    /** One line per node: combination, operation, type and value, children indented below it. */
    private fun outline(condition: Condition, depth: Int = 0): List<String> =
        listOf("  ".repeat(depth) + "${condition.combination} ${condition.operation} ${condition.type} ${condition.value}") +
            condition.children.flatMap { outline(it, depth + 1) }

    /**
     * The !! makes a failed parse throw here rather than show up as a confusing outline mismatch.
     */
    private fun parsed(query: String) = outline(ConditionParser().parse(query)!!)

    @Test
    fun parsesASearchIntoATreeOfTermsGroupsAndCombinations() {
        // The root and group nodes have type Unassigned and an empty value. The first child of a
        // group has combination Unassigned, and each later child carries And or Or. The
        // parenthesised group shows up as two nested node levels, and the double space adds no
        // node.
        assertEquals(
            listOf(
                "$Unassigned $True Unassigned ",
                "  $Unassigned $True $Contains ramen",
                "  $And $False $Contains tokyo",
                // The group follows other terms, so it is joined to them with And.
                "  $And $True Unassigned ",
                "    $Unassigned $True Unassigned ",
                "      $Unassigned $True $Contains soup",
                "      $Or $True $Contains noodles",
            ),
            parsed("ramen  -tokyo (soup |noodles)")
        )
    }

    @Test
    fun quotesAndTheTildeChooseTheMatchType() {
        // Inside quotes, parentheses, & and - are literal text of a single Matches term.
        assertEquals(listOf("$Unassigned $True $Matches red (wine) & -cheese"), parsed("\"red (wine) & -cheese\""))
        // A leading tilde gives EndsWith; a trailing tilde, on the next line, gives BeginsWith.
        assertEquals(listOf("$Unassigned $True $EndsWith ing"), parsed("~ing"))
        assertEquals(listOf("$Unassigned $True $BeginsWith pre"), parsed("pre~"))
        // A leading + gives the same node as a plain term, since True is the default operation.
        assertEquals(listOf("$Unassigned $True $Contains a"), parsed("+a"))
        // A negated group keeps its wrapper, so the negation covers both terms.
        assertEquals(
            listOf("$Unassigned $False Unassigned ", "  $Unassigned $True $Contains a", "  $And $True $Contains b"),
            parsed("-(a b)")
        )
    }

    @Test
    fun reportsEachSyntaxErrorWithItsReasonAndPosition() {
        // Each query maps to its reason and the zero-based index where the parser reported it. For
        // example, in "a ()" index 3 is the closing parenthesis, and in "\"abc" index 3 is the
        // last character, where the quote is found unclosed.
        val cases = listOf(
            "   " to (Reason.EmptyQuery to 0),
            ")" to (Reason.UnexpectedCompoundClose to 0),
            "()" to (Reason.EmptyCondition to 1),
            "a ()" to (Reason.EmptyCondition to 3),
            "\"abc" to (Reason.UnclosedExactMatchCondition to 3),
            "& a" to (Reason.InvalidPlacementOfCombinationOperator to 0),
            "(a |)" to (Reason.InvalidPlacementOfCombinationOperator to 3),
            "a |& b" to (Reason.CombinationAlreadyAssigned to 3),
            "a-b" to (Reason.InvalidPlacementOfOperationOperator to 1),
            "a -" to (Reason.InvalidPlacementOfOperationOperator to 2),
            "+-a" to (Reason.OperationAlreadyAssigned to 1),
            "ab~c" to (Reason.InvalidPlacementOfBeginsWithOperator to 3),
            "~(a)" to (Reason.ValueTypeIncompatibleWithParentCondition to 1),
            "(a b(c))" to (Reason.ValueTypeIncompatibleWithParentCondition to 4),
            "\"a\"~" to (Reason.TypeAlreadyAssigned to 3),
            "a~\"b\"" to (Reason.TypeAlreadyAssigned to 2),
        )
        for ((query, expected) in cases) {
            val parser = ConditionParser()
            assertNull(parser.parse(query), query)
            // The query is passed as the assertion message, so a failing case names itself.
            assertEquals(expected, parser.error!!.reason to parser.error!!.index, query)
        }

        // With maxRecursionLevel 1, one level of parentheses is allowed, and the second opening
        // parenthesis at index 3 exceeds it.
        val shallow = ConditionParser(maxRecursionLevel = 1)
        assertNull(shallow.parse("(a (b))"))
        assertEquals(Reason.RecursingTooDeeply to 3, shallow.error!!.reason to shallow.error!!.index)

        val once = ConditionParser()
        once.parse("a")
        // A second parse throws even after a successful first one, so a parser cannot be reused.
        assertFailsWith<IllegalStateException> { once.parse("b") }
    }
}
