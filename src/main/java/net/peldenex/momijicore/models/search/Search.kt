/*
 * Holds one search's criteria and target, and gathers results per ResultType as back ends report
 * them. setResults appends into a TreeMap, setSortedResults replaces a separate ordered list, and
 * resetResults empties both along with the available tags. The lazy bookmark methods edit
 * non-curated WebResults in the Web list in place.
 */
package net.peldenex.momijicore.models.search

import java.util.ArrayList
import java.util.TreeMap
import java.util.UUID

import net.peldenex.momijicore.models.results.Result
import net.peldenex.momijicore.models.results.ResultType
import net.peldenex.momijicore.models.results.WebResult
import net.peldenex.momijicore.models.tags.CountedTag
import net.peldenex.richsearch.models.Condition

class Search {

    /**
     * Generated once per instance, so each Search has its own identifier.
     */
    val uuid: UUID = UUID.randomUUID()
    var callingCardUuid: UUID? = null
        private set

    var searchCriteria: String = ""

    var isForAllBookmarks: Boolean = false
        private set

    var isForCallingCard: Boolean = false
        private set

    fun setIsForAllBookmarks(isForAllBookmarks: Boolean){
        this.isForAllBookmarks = isForAllBookmarks
    }

    /**
     * The uuid is stored even when isForCallingCard is false.
     */
    fun setIsForCallingCard(isForCallingCard: Boolean, callingCardUuid: UUID){
        this.isForCallingCard = isForCallingCard
        this.callingCardUuid = callingCardUuid
    }

    var searchCondition: Condition? = null

    var maxResultCount: Int = 100

    val availableTags = ArrayList<CountedTag>()

    private val results = TreeMap<ResultType, ArrayList<Result>>()

    fun resetResults(){
        results.clear()
        sortedResults.clear()
        availableTags.clear()
    }

    private val sortedResults = ArrayList<Result>()

    fun getSortedResults(): List<Result> { return sortedResults }

    /**
     * Copies the given list, so later changes to the caller's list do not reach this search.
     */
    fun setSortedResults(results: List<Result>){
        sortedResults.clear()
        sortedResults.addAll(results)
    }

    /**
     * Appends to the existing list for the type and does not replace it, so calling twice
     * accumulates duplicates. The back ends set their results from their own threads, so this and
     * the read below are synchronized.
     */
    @Synchronized
    fun setResults(type: ResultType, results: List<Result>){
            if(!this.results.containsKey(type)){
                this.results[type] = ArrayList<Result>()
            }

            this.results[type]?.addAll(results)
    }

    @Synchronized
    fun getResults(type: ResultType): List<Result>? {
        return results[type]
    }

    fun getResults(): TreeMap<ResultType, ArrayList<Result>> {
        return results
    }

    fun lazyUpdateBookmarkResult(bookmarkResult: WebResult){
        // The cast holds because setResults stores ArrayLists; a type with no entry gives null,
        // and the method returns early.
        val existingBookmarkResults = getResults(ResultType.Web) as ArrayList<Result>?
        if(existingBookmarkResults.isNullOrEmpty()){
            return
        }

        for(result in existingBookmarkResults){
            val existingBookmarkResult = result as WebResult
            // Curated results are never updated here, even when their uuid matches.
            if(existingBookmarkResult.isCurated){
                continue
            }

            if(existingBookmarkResult.uuid == bookmarkResult.uuid){
                existingBookmarkResult.titles.clear()
                existingBookmarkResult.titles.putAll(bookmarkResult.titles)

                existingBookmarkResult.tags.clear()
                existingBookmarkResult.tags.addAll(bookmarkResult.tags)
                existingBookmarkResult.internalTexts = null
                // Stops at the first match, so at most one result per uuid is updated.
                return
            }
        }
    }

    fun lazyDeleteBookmarkResult(bookmarkUuid: String){
        val existingBookmarkResults = getResults(ResultType.Web) as ArrayList<Result>?
        if(existingBookmarkResults.isNullOrEmpty()){
            return
        }

        // The match is found first and removed after the loop, because removing inside the for
        // loop would throw ConcurrentModificationException.
        var result: Result? = null
        for(r in existingBookmarkResults){
            if(r.isCurated){
                continue
            }

            // Compares against the UUID's string form, so bookmarkUuid must be in UUID.toString
            // format, lowercase and hyphenated.
            if(r.uuid.toString() == bookmarkUuid){
                result = r
                break
            }
        }

        if(result == null){
            return
        }
        existingBookmarkResults.remove(result)
    }
}
