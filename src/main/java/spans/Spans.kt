package spans

import android.text.Spannable

/** Builds a spannable text out of ranges that are wrapped in spans. */
interface SpanProvider {
    fun addSpan(sequence: CharSequence, start: Int, end: Int, options: SpanOptions): Boolean

    fun getSpannable(): Any?
}

/** How a range is styled; bit 4 of [flags] means the range gets no span. */
class SpanOptions(val flags: Int)

/** The span set over one range, carrying the options it was made with. */
class SpanWrapper(val options: SpanOptions)

/** The spannable text built by a [SpanProvider]; its text and spans are those of [spannable]. */
class SpannableHolder(private val spannable: Spannable) : Spannable by spannable {
    override fun toString() = spannable.toString()
}
