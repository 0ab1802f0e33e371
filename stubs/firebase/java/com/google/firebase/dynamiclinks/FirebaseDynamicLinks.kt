/*
 * Unlike Firebase, which resolves a dynamic link (online if need be), this hands back the intent's
 * data itself, in a task that is already complete.
 */
package com.google.firebase.dynamiclinks

import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/**
 * Stand-in for Firebase Dynamic Links (not served here): the link that an intent carries is the dynamic link it
 * answers, at once; an intent without one answers no link.
 */
class FirebaseDynamicLinks {
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        Tasks.forResult(intent.data?.let { PendingDynamicLinkData(it) })
}
