/*
 * Turns a search query string into a tree of Condition objects in one left-to-right pass over its
 * characters. parse compares each character with the SyntaxOperators ids and sends it to a
 * handler. The handlers grow a tree of mutable AssembledFacts nodes, moving a shared cursor
 * between them. Operation and combination operators wait in pending fields until the next term,
 * quote or group takes them. Any handler may call setError, which records a ParsingError and stops
 * the loop; afterwards createCondition turns the node tree into Conditions. An instance keeps all
 * of this as state and parses one query only.
 */
package net.peldenex.richsearch.parsing

import net.peldenex.richsearch.extras.Constants.SyntaxOperators
import net.peldenex.richsearch.models.Condition
import net.peldenex.richsearch.models.ConditionCombination
import net.peldenex.richsearch.models.ConditionOperation
import net.peldenex.richsearch.models.ConditionType

/**
 * A class for parsing the value for a [Condition].
 */
class ConditionParser(private val maxRecursionLevel: Int = 100) {
    /**
     * Current depth of open groups: each unquoted compound start raises it and each compound end
     * lowers it. Going above maxRecursionLevel or below zero is an error.
     */
    private var recursionLevel = 0
    /**
     * The trimmed query; every reported error index and the Is/Not placement checks refer to
     * positions in this array, not in the untrimmed input.
     */
    private var queryCharacters = CharArray(0)
    /**
     * The node that receives the next text character; it holds the invalid sentinel until parse
     * points it at the root's first child.
     */
    private var cursor: AssembledFacts = AssembledFacts.invalid
    /**
     * Set by an Is or Not operator and held until the next text character or group start takes it;
     * a second one before then is OperationAlreadyAssigned.
     */
    private var pendingOperation = ConditionOperation.Unassigned
    /**
     * Set by And or Or and held until a term, quote or group start takes it; a second one before
     * then is CombinationAlreadyAssigned, and one still pending at a compound end is an invalid
     * placement.
     */
    private var pendingCombination = ConditionCombination.Unassigned
    /**
     * Null until setError runs; when parse returns null for a non-empty failure, this holds the
     * reason and index.
     */
    var error: ParsingError? = null
        private set
    /**
     * Cleared by setError and at the end of parse, so it both stops the character loop and makes
     * any later call to parse throw.
     */
    private var shouldContinueParsing = true

    /**
     * @param query The query as a String.
     *
     * @return A Condition, or null.  Upon error, it sets the error value for this parser,
     * and returns null.
     */
    fun parse(query: String): Condition? {

        if (!shouldContinueParsing) {
            throw IllegalStateException(
                "ConditionParser can only parse once.  A new instance must be created."
            )
        }

        // Trimming makes a whitespace-only query an EmptyQuery error and shifts every later index
        // to positions in the trimmed text.
        val queryNoWS = query.trim()
        if (queryNoWS.isEmpty()) {
            setError(ParsingError.Reason.EmptyQuery, 0)
            return null
        }
        queryCharacters = queryNoWS.toCharArray()
        val lastIndex = queryCharacters.lastIndex
        // The root has no text of its own; each top-level term becomes one of its children, and a
        // group hangs beneath the term that was current when it opened.
        val rootAssembledFacts = AssembledFacts(0, null)

        val defaultChildAssembledFacts = AssembledFacts(0, rootAssembledFacts)
        rootAssembledFacts.children.add(defaultChildAssembledFacts)
        cursor = defaultChildAssembledFacts

        for (index in 0..lastIndex) {

            // A handler that fails only sets the error, so the loop stops here on the next
            // character; the post-loop checks still run before the error makes parse return null.
            if (!shouldContinueParsing) {
                break
            }

            val probableOperatorCharacter = queryCharacters[index]

            when (probableOperatorCharacter) {
                SyntaxOperators.Space.id -> {
                    this.handleSpace(probableOperatorCharacter, index)
                }

                SyntaxOperators.CompoundStart.id -> {
                    this.handleRecursionStart(index)
                }

                SyntaxOperators.CompoundEnd.id -> {
                    this.handleRecursionEnd(index)
                }

                SyntaxOperators.ExactMatch.id -> {
                    this.handleExactMatchOperator(index)
                }

                SyntaxOperators.Is.id -> {
                    this.handleIsOperator(index)
                }

                SyntaxOperators.Not.id -> {
                    this.handleNotOperator(index)
                }

                SyntaxOperators.And.id -> {
                    this.handleAndOperator(index)
                }

                SyntaxOperators.Or.id -> {
                    this.handleOrOperator(index)
                }

                SyntaxOperators.BeginsOrEndsWith.id -> {
                    this.handleStartsOrEndsWithOperator(index)
                }

                else -> {
                    this.setNextCursor(probableOperatorCharacter, index)

                    // Plain text outside quotes makes the term a Contains; a term already typed
                    // Matches or EndsWith keeps that type.
                    if (cursor.type == ConditionType.Unassigned) {
                        cursor.type = ConditionType.Contains
                    }

                    // BeginsWith is set only when its operator follows text, so that operator must
                    // end the term; any further text in the same term fails here.
                    if (cursor.type == ConditionType.BeginsWith) {
                        setError(
                            ParsingError.Reason.InvalidPlacementOfBeginsWithOperator,
                            index
                        )
                        return null
                    }

                    // The pending operation lands on the first text character of the term; a term
                    // that already carries one cannot take another.
                    if (pendingOperation != ConditionOperation.Unassigned) {
                        if (cursor.operation != ConditionOperation.Unassigned) {
                            setError(ParsingError.Reason.OperationAlreadyAssigned, index)
                            return null
                        }
                        cursor.operation = pendingOperation
                        pendingOperation = ConditionOperation.Unassigned
                    }

                    if (pendingCombination != ConditionCombination.Unassigned) {
                        cursor.combination = pendingCombination
                        pendingCombination = ConditionCombination.Unassigned
                    }
                    cursor.valueText.append(probableOperatorCharacter)
                }
            } // when
        } // for

        // A combination with no term after it is stored on the last cursor rather than dropped.
        if (pendingCombination != ConditionCombination.Unassigned) {
            cursor.combination = pendingCombination
            pendingCombination = ConditionCombination.Unassigned
        }
        this.inspectForInvalidPlacementOfCombination(null, -1)
        // An opening quote with no closing quote reports UnclosedExactMatchCondition at the last
        // index.
        this.inspectForInStringAtEnd()
        shouldContinueParsing = false

        if (this.error != null) {
            return null
        }

        // Returns null when any node in the tree is empty, with error set to EmptyCondition.
        val condition = this.createCondition(rootAssembledFacts)
        if (condition == null) {
            return null
        }

        return condition
    }

    /**
     * Opens a sibling under the same parent only when the current term is complete; otherwise text
     * keeps going into the current cursor. The character argument is not read.
     */
    private fun setNextCursor(c: Char, index: Int) {
        if (!cursor.isComplete) {
            return // Next cursor is not needed.
        }

        val parent = cursor.parent!!
        val nextChild = AssembledFacts(index, parent)
        parent.children.add(nextChild)
        cursor = nextChild
    }

    /**
     * Is and Not at index 0 always pass; elsewhere they must follow a space or a compound start
     * and may not be the last character. For a five-character query, the operator at index 4 fails
     * whatever precedes it.
     */
    private fun inspectForInvalidPlacementOfIsOrNot(c: Char?, index: Int): Boolean {
        var invalid = false
        val operationOperators = listOf(SyntaxOperators.Is.id, SyntaxOperators.Not.id)
        if (operationOperators.contains(c) && index > 0) {

            if (index == queryCharacters.size - 1) {
                invalid = true
            } else {

                val previousChar = queryCharacters[index - 1]
                val acceptedChars = listOf(SyntaxOperators.Space.id, SyntaxOperators.CompoundStart.id)

                if (!acceptedChars.contains(previousChar)) {
                    invalid = true
                }
            }
        }

        if (invalid) {
            setError(ParsingError.Reason.InvalidPlacementOfOperationOperator, index)
            return true
        }

        return false
    }

    private fun inspectForInStringAtEnd(): Boolean {
        if (cursor.isInString) {
            val lastIndex = queryCharacters.size - 1
            setError(
                ParsingError.Reason.UnclosedExactMatchCondition,
                lastIndex
            )
            return true
        }

        return false
    }

    /**
     * And/Or must sit on a cursor that is not the first child of its parent, which holds only
     * after a space has closed a term: after "term, space" the cursor is child 1 and passes, while
     * a leading operator or one touching the term's text sees child 0 and fails. At a compound end
     * it fails while a combination is still pending.
     */
    private fun inspectForInvalidPlacementOfCombination(
        c: Char?,
        index: Int
    ): Boolean {

        var invalid = false

        val combinationOperators = listOf(SyntaxOperators.And.id, SyntaxOperators.Or.id)
        if (combinationOperators.contains(c)) {
            val parent = cursor.parent!!
            val indexOfCursor = parent.children.indexOf(cursor)
            if (indexOfCursor < 1) {
                invalid = true
            }

        } else {
            val compoundEndToken = SyntaxOperators.CompoundEnd.id
            if (c == compoundEndToken) {
                if (pendingCombination != ConditionCombination.Unassigned) {
                    invalid = true
                }
            }
        }

        if (invalid) {
            setError(ParsingError.Reason.InvalidPlacementOfCombinationOperator, index)
            return true
        }

        return false
    }

    /**
     * Builds two levels per group: a group node under the current cursor, then the group's first
     * term, which becomes the new cursor.
     */
    private fun handleRecursionStart(index: Int) {

        if (cursor.isInString) {
            cursor.valueText.append(SyntaxOperators.CompoundStart.id)
            return
        }

        // Depth rises before the check, so with the default limit of 100 the 101st nested opener
        // fails at its own index.
        recursionLevel += 1
        if (recursionLevel > this.maxRecursionLevel) {
            setError(
                ParsingError.Reason.RecursingTooDeeply,
                index
            )
            return
        }

        // A group cannot be the value of an EndsWith node started by a leading BeginsOrEndsWith
        // operator, nor of a term that already holds text, as in "a(b)".
        if (cursor.type == ConditionType.EndsWith || cursor.valueText.isNotEmpty()) {
            setError(
                ParsingError.Reason.ValueTypeIncompatibleWithParentCondition,
                index
            )
            return
        }

        // The new group node takes any pending operation, so "-(a b)" negates the whole group. A
        // pending combination goes to the node the group hangs under, the sibling it combines, so
        // "a | (b c)" reads as a | (b & c).
        val child = AssembledFacts(index, cursor)

        if (pendingOperation != ConditionOperation.Unassigned) {
            child.operation = pendingOperation
            pendingOperation = ConditionOperation.Unassigned
        }

        if (pendingCombination != ConditionCombination.Unassigned) {
            cursor.combination = pendingCombination
            pendingCombination = ConditionCombination.Unassigned
        }

        cursor.children.add(child)
        cursor = child

        // The group's first term starts at index + 1, the character after the opener.
        val nextChild = AssembledFacts(index + 1, cursor)
        cursor.children.add(nextChild)
        cursor = nextChild
    }

    /**
     * A closer inside quotes is text; otherwise it ends the innermost group after checking depth,
     * an empty group and a dangling combination.
     */
    private fun handleRecursionEnd(index: Int) {

        if (cursor.isInString) {
            cursor.valueText.append(SyntaxOperators.CompoundEnd.id)
            return
        }

        // Depth drops first; a closer with no open group takes it to -1 and reports
        // UnexpectedCompoundClose.
        recursionLevel -= 1
        if (recursionLevel < 0) {
            setError(
                ParsingError.Reason.UnexpectedCompoundClose,
                index
            )
            return
        }

        // Can't end with an empty branch or leaf.
        var cursorToRemove: AssembledFacts? = null


        // True when the cursor has neither text nor children; such a node is
        // dropped unless it is the group's only child, which would leave the group empty, e.g.
        // "()".
        if (cursor.valueText.isEmpty() && cursor.children.isEmpty()) {
            // A space before the closer leaves such an empty trailing sibling; it is removed
            // below, after the cursor has moved off it.
            val parent = cursor.parent!!
            val siblingNo = parent.children.indexOf(cursor)
            if (siblingNo == 0) {
                setError(
                    ParsingError.Reason.EmptyCondition,
                    index
                )
                return
            }
            cursorToRemove = cursor
        }

        // The error, if any, is reported at the character before the closer.
        if (this.inspectForInvalidPlacementOfCombination(
                SyntaxOperators.CompoundEnd.id,
                index - 1
            )
        ) {
            return
        }

        val parent = cursor.parent!!
        parent.isComplete = true
        cursor = parent
        if (cursorToRemove != null) {
            parent.children.remove(cursorToRemove)
        }

        // The cursor ends on the term that holds the group, not on the group, so a space or text
        // after the closer acts on that term.
        val parent2 = cursor.parent!!
        cursor = parent2
    }

    /**
     * The first quote makes the term a Matches and enters string mode; the second leaves it. While
     * in string mode the other handlers append their character as text.
     */
    private fun handleExactMatchOperator(index: Int) {

        val probableOperatorCharacter = queryCharacters[index]

        this.setNextCursor(probableOperatorCharacter, index)

        // A term already typed by plain text or a begins/ends operator cannot become a Matches;
        // text directly followed by a quote gives TypeAlreadyAssigned.
        if (cursor.type != ConditionType.Unassigned &&
            cursor.type != ConditionType.Matches
        ) {
            setError(ParsingError.Reason.TypeAlreadyAssigned, index)
            return
        }

        if (pendingCombination != ConditionCombination.Unassigned) {
            cursor.combination = pendingCombination
            pendingCombination = ConditionCombination.Unassigned
        }

        cursor.type = ConditionType.Matches
        cursor.isInString = !cursor.isInString
    }

    /**
     * Sets only the pending operation; the next text character or group start applies it.
     */
    private fun handleIsOperator(index: Int) {
        if (cursor.isInString) {

            cursor.valueText.append(SyntaxOperators.Is.id)
            return
        }

        if (pendingOperation != ConditionOperation.Unassigned) {
            setError(
                ParsingError.Reason.OperationAlreadyAssigned,
                index
            )
            return
        }

        if (this.inspectForInvalidPlacementOfIsOrNot(SyntaxOperators.Is.id, index)) {
            return
        }

        pendingOperation = ConditionOperation.True
    }

    private fun handleNotOperator(index: Int) {
        if (cursor.isInString) {

            cursor.valueText.append(SyntaxOperators.Not.id)
            return
        }

        if (pendingOperation != ConditionOperation.Unassigned) {
            setError(
                ParsingError.Reason.OperationAlreadyAssigned,
                index
            )
            return
        }

        if (this.inspectForInvalidPlacementOfIsOrNot(SyntaxOperators.Not.id, index)) {
            return
        }

        pendingOperation = ConditionOperation.False
    }

    /**
     * And and Or differ only in the combination they leave pending for the next term, quote or
     * group start.
     */
    private fun handleAndOperator(index: Int) {

        if (cursor.isInString) {
            cursor.valueText.append(SyntaxOperators.And.id)
            return
        }

        if (pendingCombination != ConditionCombination.Unassigned) {
            setError(
                ParsingError.Reason.CombinationAlreadyAssigned,
                index
            )
            return
        }

        if (this.inspectForInvalidPlacementOfCombination(SyntaxOperators.And.id, index)) {
            return
        }

        pendingCombination = ConditionCombination.And
    }

    private fun handleOrOperator(index: Int) {
        if (cursor.isInString) {
            cursor.valueText.append(SyntaxOperators.Or.id)
            return
        }

        if (pendingCombination != ConditionCombination.Unassigned) {
            setError(
                ParsingError.Reason.CombinationAlreadyAssigned,
                index
            )
            return
        }

        if (this.inspectForInvalidPlacementOfCombination(SyntaxOperators.Or.id, index)) {
            return
        }

        pendingCombination = ConditionCombination.Or
    }

    /**
     * Where the operator falls decides the type: before any text it makes an EndsWith term, after
     * text a BeginsWith one. A term that is already begins, ends or exact, or that holds a group,
     * rejects it.
     */
    private fun handleStartsOrEndsWithOperator(index: Int) {
        if (cursor.isInString) {
            cursor.valueText.append(SyntaxOperators.BeginsOrEndsWith.id)
            return
        }

        val offendingTypes = listOf(
            ConditionType.BeginsWith,
            ConditionType.EndsWith,
            ConditionType.Matches
        )
        if (offendingTypes.contains(cursor.type)) {
            setError(ParsingError.Reason.TypeAlreadyAssigned, index)
            return
        }

        if (cursor.children.isNotEmpty()) {
            setError(
                ParsingError.Reason.ValueTypeIncompatibleWithParentCondition,
                index
            )
            return
        }

        if (cursor.valueText.isEmpty()) {
            cursor.type = ConditionType.EndsWith
        } else {
            cursor.type = ConditionType.BeginsWith
        }
    }

    /**
     * A space ends the current term and opens its next sibling at the space's own index, so in a
     * query of two one-letter terms the second starts at 1, not 2. Leading or repeated spaces do
     * nothing because the cursor is empty or already complete.
     */
    private fun handleSpace(c: Char, index: Int) {
        if (cursor.isInString) {
            cursor.valueText.append(SyntaxOperators.Space.id)
            return
        }

        if (cursor.isComplete) {
            return
        }

        if (cursor.valueText.isEmpty() && cursor.children.isEmpty()) {
            return
        }

        cursor.isComplete = true
        this.setNextCursor(c, index)
    }

    /**
     * Recursively turns a node and its subtree into a Condition, returning null with error set if
     * any node in the subtree is empty.
     */
    private fun createCondition(forAssembledFacts: AssembledFacts): Condition? {

        if (forAssembledFacts.valueText.isEmpty() &&
            forAssembledFacts.children.count() == 1 &&
            forAssembledFacts.combination == ConditionCombination.Unassigned &&
            forAssembledFacts.operation != ConditionOperation.False &&
            // A wrapper after the first sibling is kept, so its group still defaults to And.
            (forAssembledFacts.parent?.children?.indexOf(forAssembledFacts) ?: 0) < 1
        ) { // A plain wrapper around a single child collapses into that child.

            val child = forAssembledFacts.children.first()
            val childCondition = this.createCondition(child)
            if (childCondition == null) {
                return null
            }
            return childCondition
        }

        // An unmarked term is positive, so only an explicit Not yields False.
        var operation = forAssembledFacts.operation
        if (operation == ConditionOperation.Unassigned) {
            operation = ConditionOperation.True
        }

        // Siblings after the first default to And; the first sibling and the root keep Unassigned.
        // For two space-separated terms, the second gets And and the first stays Unassigned.
        var combination = forAssembledFacts.combination
        if (combination == ConditionCombination.Unassigned && forAssembledFacts.parent != null) {

            val children = forAssembledFacts.parent!!.children
            if (children.size > 1) {
                val index = children.indexOf(forAssembledFacts)
                if (index > 0) {
                    combination = ConditionCombination.And
                }
            }
        }

        val childConditions = ArrayList<Condition>()
        for (child in forAssembledFacts.children) {
            val childCondition = this.createCondition(child)
            if (childCondition == null) {
                return null
            }
            childConditions.add(childCondition)
        }

        // Checked after the children, so when several nodes are empty the error names the deepest
        // one reached first.
        if (forAssembledFacts.valueText.isEmpty() &&
            forAssembledFacts.children.isEmpty()
        ) {
            setError(
                ParsingError.Reason.EmptyCondition,
                forAssembledFacts.index
            )
            return null
        }

        val condition = Condition(
            startIndex = forAssembledFacts.index,
            operation = operation,
            type = forAssembledFacts.type,
            combination = combination,
            value = forAssembledFacts.valueText.toString(),
            children = childConditions
        )
        return condition
    }

    /**
     * Every failure goes through here; it records the reason and index and halts parsing, and a
     * later call replaces the earlier error.
     */
    private fun setError(reason: ParsingError.Reason, atIndex: Int) {
        this.error = ParsingError(reason, atIndex)
        this.shouldContinueParsing = false
    }

    /**
     * One mutable node of the tree built during the character loop: text, type, operation and
     * combination for a term or group, plus its children and a parent link used to move the cursor
     * back up.
     */
    private class AssembledFacts private constructor(
        val index: Int,
        val parent: AssembledFacts?,
        val isValid: Boolean,
    ) {
        public companion object {
            /**
             * Sentinel with index -1, no parent and isValid false, which the cursor holds until
             * parse sets it.
             */
            private val Invalid = AssembledFacts(-1, null, false)

            val invalid: AssembledFacts
                get() {
                    return AssembledFacts.Invalid
                }
        }

        constructor(index: Int, parent: AssembledFacts?) :
                this(index, parent, true)

        /**
         * True between an opening and a closing quote; while set, the other operator characters
         * are appended as text.
         */
        var isInString = false
        var operation = ConditionOperation.Unassigned
        var type = ConditionType.Unassigned
        var combination = ConditionCombination.Unassigned
        val valueText = StringBuilder()
        val children = ArrayList<AssembledFacts>()
        /**
         * Set by a space after content or when a group closes; a complete cursor makes a further
         * space do nothing and lets setNextCursor open a sibling.
         */
        var isComplete = false
    }
}
