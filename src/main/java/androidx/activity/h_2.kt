/*
 * Packs several zero-argument actions into one function object chosen by a, with b cast to
 * whatever that mode needs. Modes 0 to 2 run c, which presses back on the dispatcher or, in mode
 * 1, finds the last n_2 whose a is true. Any other mode inflates a ViewGroup from b's context.
 */
package androidx.activity

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.n_2
import kotlin.jvm.functions.Function0
import ui.ContextHolder

class h_2(
    val a: Int,
    val b: Any,
) : kotlin.jvm.internal.Lambda<Any>(0), Function0<Any> {

    fun c() {
        val mode = a
        when (mode) {
            0 -> (b as OnBackPressedDispatcher).onBackPressed()
            1 -> {
                val dispatcher = b as OnBackPressedDispatcher
                val callbacks = dispatcher.onBackPressedCallbacks
                // Walks the stack from the top to find the last enabled callback.
                val iterator = callbacks.listIterator(callbacks.size)
                var found: Any? = null
                do {
                    val hasPrevious = iterator.hasPrevious()
                    // Reset on each pass, so running out of elements leaves found null rather than
                    // the last element examined; the cast in the loop condition is then never
                    // reached with null.
                    found = null
                    if (!hasPrevious) break
                    found = iterator.previous()
                } while (!(found as n_2).a)
                val listener = found as n_2?
            }
            else -> (b as OnBackPressedDispatcher).onBackPressed()
        }
    }

    override fun invoke(): Any {
        return when (a) {
            0 -> {
                c()
                Unit
            }
            1 -> {
                c()
                Unit
            }
            2 -> {
                c()
                Unit
            }
            else -> View.inflate((b as ContextHolder).context, 2131427440, null) as ViewGroup
        }
    }
}
