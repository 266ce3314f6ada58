/*
 * Orders Pair elements by the epoch milliseconds of their Date second, ascending; other element
 * types throw ClassCastException.
 */
package pk.brinozo.document

import java.util.Comparator
import java.util.Date
import kotlin.comparisons.compareValues

class CnicAssignDatesComparator1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        ((a as Pair<*, *>).second as Date).time,
        ((b as Pair<*, *>).second as Date).time
    )
}
