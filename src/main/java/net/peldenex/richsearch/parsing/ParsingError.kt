package net.peldenex.richsearch.parsing

/**
 * Details a parsing error in a query string parsed into a [Condition] object.
 */
class ParsingError(val reason: Reason, val index: Int) {
    /**
     * id gives each reason a stable number independent of the declaration order.
     */
    enum class Reason(val id: Int) {
        /**
         * Placeholder value; the parser never sets it as a reason.
         */
        Unassigned(0),
        EmptyQuery(1),
        EmptyCondition(2),
        UnexpectedCompoundClose(3),
        RecursingTooDeeply(4),
        OperationAlreadyAssigned(5),
        CombinationAlreadyAssigned(6),
        TypeAlreadyAssigned(7),
        InvalidPlacementOfBeginsWithOperator(8),
        InvalidPlacementOfCombinationOperator(9),
        InvalidPlacementOfOperationOperator(10),
        ValueTypeIncompatibleWithParentCondition(11),
        UnclosedExactMatchCondition(12),
    }
}
