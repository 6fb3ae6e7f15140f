/*
 * Wraps an OnBackPressedDispatcher as a one-argument function that takes a BackEventCompat.
 * Invoking it passes the event to c. c walks the dispatcher's onBackPressedCallbacks from last to
 * first and keeps the first element, cast to n_2, whose a is true.
 */
package androidx.activity

import androidx.fragment.app.n_2
import kotlin.jvm.functions.Function1

class g_2(
    val b: OnBackPressedDispatcher,
    val a: Int,
) : kotlin.jvm.internal.Lambda<Unit>(1), Function1<BackEventCompat, Unit> {

    /**
     * Both branches call c with the same event, so the value of a does not change what invoke
     * does.
     */
    override fun invoke(backEvent: BackEventCompat) {
        when (a) {
            0 -> c(backEvent)
            else -> c(backEvent)
        }
    }

    fun c(backEvent: BackEventCompat) {
        when (a) {
            0 -> {
                val callbacks = b.onBackPressedCallbacks
                // Walks the stack from the top to find the last enabled callback.
                val iterator = callbacks.listIterator(callbacks.size)
                // Stays null when the list is empty or no element has a set; for [x with a true, y
                // with a false], the walk checks y, then x, and ends with x.
                var found: Any? = null
                while (iterator.hasPrevious()) {
                    val candidate = iterator.previous()
                    if ((candidate as n_2).a) {
                        found = candidate
                        break
                    }
                }
                val listener = found as n_2?
            }
            else -> {
                val callbacks = b.onBackPressedCallbacks
                // Walks the stack from the top to find the last enabled callback.
                val iterator = callbacks.listIterator(callbacks.size)
                var found: Any? = null
                while (iterator.hasPrevious()) {
                    val candidate = iterator.previous()
                    if ((candidate as n_2).a) {
                        found = candidate
                        break
                    }
                }
                val listener = found as n_2?
            }
        }
    }
}
