/*
 * Runs a named task on its own background thread. A failure is logged, not thrown.
 */
package background

import android.util.Log
import kotlin.concurrent.thread

object BackgroundTaskRunner {
    private const val TAG = "BrasabexApp"

    @JvmStatic
    fun execute(name: String, task: () -> Unit) {
        thread(name = name) {
            try {
                task()
            } catch (t: Throwable) {
                Log.e(TAG, "background task $name failed", t)
            }
        }
    }
}
