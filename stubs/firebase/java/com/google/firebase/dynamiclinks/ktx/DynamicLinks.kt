package com.google.firebase.dynamiclinks.ktx

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.ktx.Firebase

/** Stand-in for Firebase Dynamic Links' Kotlin entry (not served here). */
val Firebase.dynamicLinks: FirebaseDynamicLinks get() = FirebaseDynamicLinks()
