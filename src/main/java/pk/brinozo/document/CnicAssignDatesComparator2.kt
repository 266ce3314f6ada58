/*
 * Sorts Pair elements ascending by the millisecond time of their Date second; a non-Pair or
 * non-Date value throws ClassCastException.
 */
package pk.brinozo.document

import java.util.Comparator
import java.util.Date
import kotlin.comparisons.compareValues

class CnicAssignDatesComparator2<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        ((a as Pair<*, *>).second as Date).time,
        ((b as Pair<*, *>).second as Date).time
    )
}
