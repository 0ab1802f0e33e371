/*
 * Shows a bottom sheet with a card holder's photo, name and remaining detail fields, all built
 * when the view is created. The photo comes from photoData, the name parts come from labelled
 * entries of detail.fields, and every other entry becomes a title, value and divider row added in
 * order. Both onAttach overloads first create a Hilt FragmentContextWrapper around the base
 * context and then run injection. getContext and onGetLayoutInflater hand out that wrapped
 * context.
 */
package app.ui

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import dagger.hilt.internal.Preconditions
import card.mifare.Base64Codec
import card.mifare.AppLogger
import app.graphics.BitmapUtils
import androidx.core.content.ContextCompat
import dagger.hilt.android.internal.managers.FragmentComponentManager
import dagger.hilt.android.internal.managers.ViewComponentManager.FragmentContextWrapper
import androidx.core.content.res.ResourcesCompat
import helpers.AppHelpers
import ru.cyvezo.transport.App
import ru.cyvezo.transport.virtualcard.PCardInfoDetail
import ru.cyvezo.transport.R
import dagger.hilt.android.flags.FragmentGetContextFix

class PCardDetailsBottomSheet(
    vid: String,
    number: String,
    private val detail: PCardInfoDetail,
    private val photoData: String?,
    sheetType: Int,
) : BaseBottomSheet(sheetType, true) {
    /**
     * Fixed at true, so the logo and its divider always take the visible branch below.
     */
    private val showLogo = true

    /**
     * Created lazily around the base context and never cleared in this class, so later calls reuse
     * the same wrapper.
     */
    private var contextWrapper: FragmentContextWrapper? = null
    /**
     * Set from FragmentGetContextFix when the wrapper is created, and getContext reads it to
     * decide whether to return null while detached.
     */
    private var componentChecked: Boolean = false
    /**
     * Guards inject so the component's injection happens at most once, even though both onAttach
     * overloads call it.
     */
    private var injected = false

    /**
     * Builds the wrapper only on the first call, from the current base context, and records the
     * context-fix flag at that same moment.
     */
    private fun ensureContextWrapper() {
        if (this.contextWrapper == null) {
            this.contextWrapper = FragmentComponentManager.createContextWrapper(super.getContext(), this) as FragmentContextWrapper
            this.componentChecked =
                FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext())
        }
    }

    override fun inject() {
        if (!this.injected) {
            this.injected = true
            // Casting the component to this sheet's injector throws ClassCastException if a
            // different component is returned.
            val component = (this.generatedComponent() as PCardDetailsBottomSheetGeneratedInjector)

            component.injectPCardDetailsBottomSheet()
        }
    }

    /**
     * Returns null while detached unless the context fix was found disabled. Otherwise it builds
     * the wrapper if needed and returns it.
     */
    override fun getContext(): Context? {
        return if (super.getContext() == null && !this.componentChecked) {
            null
        } else {
            this.ensureContextWrapper()
            this.contextWrapper
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        this.ensureContextWrapper()
        this.inject()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // Inflate the layout
        val layoutView = inflater.inflate(R.layout.personal_details_bottom_sheet, container, false)
        this.bottomSheetRoot = layoutView.findViewById(R.id.drawerBottomSheetRoot)

        AppLogger.log("PCardDetailsBottom", "start create", isOnlyDebug = false)

        val ivLogo = layoutView.findViewById<ImageView>(R.id.logo)
        val dividerLogo = layoutView.findViewById<View>(R.id.dividerLogo)
        if (showLogo) {
            ivLogo.visibility = View.VISIBLE
            dividerLogo.visibility = View.VISIBLE
        } else {
            ivLogo.visibility = View.GONE
            dividerLogo.visibility = View.GONE
        }

        AppLogger.log("PCardDetailsBottom", "photo start", isOnlyDebug = false)

        val ivPhoto = layoutView.findViewById<ImageView>(R.id.photo)
        // A null photoData skips decoding, and an empty decoded array is treated as no photo, so
        // the image view is hidden.
        val bytes = photoData?.let { Base64Codec.decode(it) }
        if (bytes != null && bytes.isNotEmpty()) {
            // Corners are rounded using AppHelpers.dpToPx(15) pixels before the bitmap is shown.
            val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ivPhoto.setImageBitmap(BitmapUtils.roundCorners(bm, AppHelpers.dpToPx(15)))
        } else ivPhoto.visibility = View.GONE

        AppLogger.log("PCardDetailsBottom", "name start", isOnlyDebug = false)

        val tvName = layoutView.findViewById<TextView>(R.id.name)

        // Each name part takes the first field with the matching label, and a missing label yields
        // an empty string.
        val firstName = detail.fields.firstOrNull { it.label == "name_first" }?.value ?: ""
        val middleName = detail.fields.firstOrNull { it.label == "name_middle" }?.value ?: ""
        val lastName = detail.fields.firstOrNull { it.label == "name_last" }?.value ?: ""

        if (firstName.isEmpty() && middleName.isEmpty() && lastName.isEmpty()) {
            tvName.visibility = View.GONE
        } else {
            // If any part is missing, the present parts are joined as last, first, middle, each
            // followed by a space when non-empty. For example, last "Lee" and first "Ann" with no
            // middle give "Lee Ann ".
            if (firstName.isEmpty() || middleName.isEmpty() || lastName.isEmpty()) {
                tvName.text = buildString {
                    append(lastName)
                    if (lastName.isNotEmpty()) append(" ")
                    append(firstName)
                    if (firstName.isNotEmpty()) append(" ")
                    append(middleName)
                }
            } else {
                // With all three parts present, the middle name goes on its own second line.
                tvName.text = "$lastName $firstName\n$middleName"
            }

            // Without a photo above it, the name gets 15dp of top padding instead.
            if (ivPhoto.visibility == View.GONE) {
                tvName.setPadding(0, AppHelpers.dpToPx(15), 0, 0)
            }
        }

        val dividerName = layoutView.findViewById<View>(R.id.dividerName)

        val llInfoGroupList = layoutView.findViewById<LinearLayout>(R.id.infoGroupList)

        // The divider under the name is hidden only when both the photo and the name are hidden.
        if (ivPhoto.visibility == View.GONE && tvName.visibility == View.GONE) {
            dividerName.visibility = View.GONE
        }

        AppLogger.log("PCardDetailsBottom", "fields start", isOnlyDebug = false)

        // Photo and the three name labels are shown above, so only the other fields become rows.
        val fields = detail.fields.filter {
            it.label != "photo"
                    && it.label != "name_first"
                    && it.label != "name_middle"
                    && it.label != "name_last"
        }

        if (fields.isEmpty()) {
            // This sets the divider to INVISIBLE, which keeps its space, and overrides a GONE set
            // just above.
            dividerName.visibility = View.INVISIBLE
            llInfoGroupList.visibility = View.GONE
        } else {
            fields.forEachIndexed { index, field ->
                AppLogger.log("PCardDetailsBottom", "field: $field", isOnlyDebug = false)

                // Row views are created with the fragment's activity as context, and titles use a
                // fixed grey color at the 15sp dimension.
                val tvFieldTitle =
                    TextView(activity)
                tvFieldTitle.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.dimen_15sp)
                )
                tvFieldTitle.setTextColor(Color.parseColor("#AAAAAA"))
                tvFieldTitle.typeface = ResourcesCompat.getFont(
                    App.getContext(),
                    R.font.opensans_regular
                )
                tvFieldTitle.text = field.name

                val tvFieldValue =
                    TextView(activity)
                tvFieldValue.setTextSize(
                    TypedValue.COMPLEX_UNIT_PX,
                    resources.getDimension(R.dimen.dimen_18sp)
                )
                tvFieldValue.setTextColor(ContextCompat.getColor(
                    App.getContext(),
                    R.color.textTitleColor
                ))
                tvFieldValue.typeface = ResourcesCompat.getFont(
                    App.getContext(),
                    R.font.opensans_semibold
                )
                tvFieldValue.text = field.value

                // Only the last row gets 10dp bottom padding, and it has no trailing divider, so n
                // fields add 3n - 1 views. For example, 3 fields add 8 views.
                val isLastField = index == fields.size - 1
                if (isLastField) {
                    tvFieldValue.setPadding(0, 0, 0, /* bottom = */ AppHelpers.dpToPx(10))
                }

                val divider =
                    View(activity)
                divider.background = ContextCompat.getDrawable(
                    App.getContext(),
                    R.drawable.shadow
                )
                val dividerLayoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    AppHelpers.dpToPx(1)
                )
                dividerLayoutParams.topMargin = AppHelpers.dpToPx(10)
                dividerLayoutParams.bottomMargin = AppHelpers.dpToPx(10)
                divider.layoutParams = dividerLayoutParams

                llInfoGroupList.addView(tvFieldTitle)
                llInfoGroupList.addView(tvFieldValue)
                if (!isLastField) llInfoGroupList.addView(divider)
            }
        }

        AppLogger.log("PCardDetailsBottom", "fields end", isOnlyDebug = false)

        return layoutView
    }

    /**
     * Clones the inflater with a Hilt context wrapper so views inflated for this fragment see the
     * wrapped context.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        var inflater = super.onGetLayoutInflater(savedInstanceState)
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this))
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        var wrapper = contextWrapper
        // Throws IllegalStateException when a wrapper already exists but belongs to a different
        // activity than the one now attaching.
        Preconditions.checkState(
            wrapper == null || FragmentComponentManager.findActivity(wrapper) === activity,
            "onAttach called multiple times with different Context! Hilt Fragments should not be retained."
        )
        this.ensureContextWrapper()
        this.inject()
    }
}
