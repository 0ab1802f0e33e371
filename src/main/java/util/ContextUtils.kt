package util

import android.content.Context

/** Hilt's switch of its fragment get-context fix, kept by the app without Hilt's components: the fix stays on. */
object ContextUtils {
    fun isGetContextFixDisabled(@Suppress("UNUSED_PARAMETER") context: Context?) = false
}
