/*
 * Tracks progress of a long-running task of a given type. Callers set count, call addPerformed
 * once per step, and read percent or isComplete; complete() marks it done whatever the counts are.
 */
package net.peldenex.momijicore.models.data

import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class LongProcess(val id: UUID, val type: LongProcess.Type,
                  val extra: String = "")
{
    val startTimestamp: Double

    var count: Int = 0
    private var _performed: Int = 0
    val performed: Int
        get() = _performed

    private var _isComplete: Boolean = false

    init
    {
        this.startTimestamp = System.currentTimeMillis().toDouble() / 1000
    }

    fun addPerformed()
    {
        _performed++
    }

    fun reset()
    {
        _performed = 0
    }

    val isComplete: Boolean get()
    {
        // With count 0, only complete() marks the task done; otherwise performed reaching count
        // does.
        return this._isComplete || (count > 0 && _performed >= count)
    }

    fun complete()
    {
        this._isComplete = true
    }

    val percent: Int? get()
    {
        if (count == 0)
            return null

        // For example, 7 of 9 gives 77.78, which rounds to 78; the result is then clamped to
        // 0..100, so a performed value past count still reads 100.
        var p = ((1.0f * _performed) / count) * 100.0f
        p = p.roundToInt().toFloat()
        return max(min(p, 100.0f), 0.0f).toInt()
    }

    enum class Type(val id: Int)
    {
        Unassigned(0),
        IndexUpdateDownload(1),
        IndexUpdateImport(2),
        BookmarkImport(3),
        BookmarkExport(4),
        TokenOptimization(5);
    }
}
