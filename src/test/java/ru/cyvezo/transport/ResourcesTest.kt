/*
 * Checks under Robolectric that the application runs under the manifest package, reads its own app
 * name string, and resolves AppCompat's theme resource by its entry name.
 */
package ru.cyvezo.transport

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun linkedResourcesLoadUnderTheManifestPackage() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("ru.cyvezo.transport", app.packageName)
        assertEquals("Transport card", app.getString(R.string.app_name))
        // substringBefore returns the whole name when there is no underscore. For example,
        // "Theme.AppCompat" stays "Theme.AppCompat".
        assertEquals("Theme.AppCompat", app.resources.getResourceEntryName(androidx.appcompat.R.style.Theme_AppCompat).substringBefore("_"))
    }
}
