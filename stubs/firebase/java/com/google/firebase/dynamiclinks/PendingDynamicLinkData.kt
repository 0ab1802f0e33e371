package com.google.firebase.dynamiclinks

import android.net.Uri

/** Stand-in for Firebase's answer to a dynamic link (not served here): the link the app is to open. */
class PendingDynamicLinkData(val link: Uri?)
