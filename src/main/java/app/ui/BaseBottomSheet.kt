/*
 * Gives the app's sheets a fixed theme and a do-nothing Hilt injection hook backed by a component
 * that injects nothing.
 */
package app.ui

import android.view.View

/**
 * A bottom sheet in the theme [sheetType], opened fully when [expanded], with the hooks of Hilt's generated sheets:
 * nothing is injected into the app's sheets, so their component only takes the inject calls.
 */
open class BaseBottomSheet(private val sheetType: Int, expanded: Boolean) : BaseBottomSheetFragment(0, if (expanded) 1 else 0) {
    var bottomSheetRoot: View? = null

    open fun inject() {
    }

    /**
     * Always the same stateless object.
     */
    fun generatedComponent(): Any = SheetComponent

    override fun getTheme() = sheetType

    private object SheetComponent : PCardDetailsBottomSheetGeneratedInjector {
        override fun injectPCardDetailsBottomSheet() {
        }
    }
}

/** What Hilt's component does for PCardDetailsBottomSheet. */
interface PCardDetailsBottomSheetGeneratedInjector {
    fun injectPCardDetailsBottomSheet()
}
