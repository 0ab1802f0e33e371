package com.google.firebase.ktx

/** Stand-in for Firebase's entry object (Firebase isn't served here); its services hang on it as extensions. */
object Firebase
