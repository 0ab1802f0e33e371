package fragmentcontext

import android.content.Context

/**
 * Hilt's switch for the fragment get-context fix, as the app's fragment bases read it: the fix is off (a detached
 * fragment keeps its wrapped context), as Hilt has it when the app binds no flag.
 */
object ContextUtils {
    @JvmStatic
    fun isReady(context: Context?) = true
}
