/*
 * Lets the user type a transport card number and keeps it visibly grouped in threes while they
 * type. It also wires the screen's views to four view models: one owned by this fragment and three
 * shared with the activity. On each edit, onTextChanged first rewrites the text into groups and
 * moves the cursor. afterTextChanged then scales the font to fit the field, passes the text to the
 * number view model and clears the error. The allowed number lengths from FeatureFlags set both
 * the input length limit and the wording of the length error.
 */
package app.ui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.cardview.widget.CardView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import card.mifare.FeatureFlags
import listeners.GlobalLayoutListener
import ru.cyvezo.transport.activity.NewMainActivity
import ru.cyvezo.transport.activity.SharedCardInfoViewModel
import ru.cyvezo.transport.api.models.favorite.FavoriteCardItem
import ru.cyvezo.transport.fragment.CardNumberFragmentViewModel
import ru.cyvezo.transport.fragment.FavoriteCardsViewModel
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.R
import kotlin.math.ceil

class CardNumberFragment : BaseFragment() {
    companion object {
        const val DEFAULT_MODE = 0
    }

    /**
     * Scoped to this fragment, while the three view models below are shared with every fragment of
     * the host activity.
     */
    val cardNumberViewModel: CardNumberFragmentViewModel by viewModels()
    val sharedCardInfoViewModel: SharedCardInfoViewModel by activityViewModels()
    val favoriteCardsViewModel: FavoriteCardsViewModel by activityViewModels()
    val virtualCardViewModel: VirtualCardViewModel by activityViewModels()

    /**
     * Reset to false each time showCardNumberError runs.
     */
    var errorShown = false
    var favoriteCards: List<FavoriteCardItem> = emptyList()
    lateinit var cardBody: CardView
    lateinit var fragmentRoot: View
    lateinit var cardNumberEditText: TextInputEditText
    lateinit var cardNumberInputLayout: TextInputLayout
    lateinit var scrollView: ScrollView
    lateinit var balanceButtonFrame: LinearLayout
    lateinit var buttonBalance: Button
    lateinit var loadIndicator: View
    lateinit var imageAction: ImageView
    lateinit var imageBalance: ImageView
    lateinit var favoriteList: LinearLayout
    lateinit var favoriteCardsAdapter: FavoriteCardsSheetPresenter

    /**
     * Builds the message inside lifecycleScope. If the lengths are 16 and 19, joinToString gives
     * "16, 19", and each comma becomes a space plus the trimmed R.string.or text, giving "16 <or>
     * 19". An empty list falls back to numberEmptyError. Passing false clears the error and
     * disables the error slot.
     */
    fun showCardNumberError(show: Boolean) {
        lifecycleScope.launch {
            errorShown = false
            val l = FeatureFlags.cardNumberLengths()
            val error = if (l.isNotEmpty()) String.format(
                getString(R.string.numberLengthError),
                l.joinToString(", ").trim().replace(",", " " + getString(R.string.or).trim()).trim()) else getString(R.string.numberEmptyError)
            cardNumberInputLayout.error = if (show) error else null
            cardNumberInputLayout.isErrorEnabled = show
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Edit mode of the shared favorites model is switched off every time the fragment
        // attaches.
        favoriteCardsViewModel.setEditMode(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)

        virtualCardViewModel.isPending = false

        // Requires the host activity to be a NewMainActivity; any other host makes this cast
        // throw.
        favoriteCardsAdapter = FavoriteCardsSheetPresenter(childFragmentManager, (activity as NewMainActivity).getThemeId(), favoriteCardsViewModel, requireContext())

        val root = inflater.inflate(R.layout.fragment_card_number, container, false)

        cardBody = root.findViewById(R.id.cardNumberBody)
        scrollView = root.findViewById(R.id.scroll)
        loadIndicator = root.findViewById(R.id.loadIndicator)
        cardNumberInputLayout = root.findViewById(R.id.cardNumberInputLayout)
        cardNumberEditText = root.findViewById(R.id.editCardNumber)
        // Read before any resizing, so afterTextChanged can use it as the ceiling when growing the
        // text back.
        val defaultTextSize = cardNumberEditText.textSize
        imageAction = root.findViewById(R.id.numberAction)
        imageBalance = root.findViewById(R.id.numberBalance)
        favoriteList = root.findViewById(R.id.favoriteList)
        balanceButtonFrame = root.findViewById(R.id.balanceButtonFrame)
        buttonBalance = root.findViewById(R.id.buttonBalance)

        fragmentRoot = root.findViewById(R.id.fragmentRoot)
        fragmentRoot.viewTreeObserver.addOnGlobalLayoutListener(GlobalLayoutListener(this, 2))

        val cardLengthRange = FeatureFlags.cardNumberLengths()
        // With a maximum length of 19, the cap is 19 + ceil(19 / 3) - 1 = 25 characters, i.e. 19
        // digits and 6 spaces. The new filter is appended, so existing filters stay in place.
        if (cardLengthRange.isNotEmpty()) {
            val limit = cardLengthRange.maxOrNull()!!.toDouble()
            val max = cardLengthRange.maxOrNull()!!.toInt()
            // longest number plus the spaces placed between groups of three digits
            cardNumberEditText.filters = cardNumberEditText.filters + InputFilter.LengthFilter((limit + ceil(max.toDouble() / 3).toDouble()).toInt() - 1)
        }

        // Runs after onTextChanged has already regrouped the text.
        cardNumberEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // The watcher is detached while the size changes and re-attached before the view
                // model is notified.
                cardNumberEditText.removeTextChangedListener(this)
                val bounds = Rect()
                // Available width excludes the action icon drawn inside the field.
                val width = cardNumberEditText.width - imageAction.width
                val paint = cardNumberEditText.paint
                val padding = 0.1
                val endPadding = 0.15
                val multiplier = 0.05
                paint.getTextBounds(cardNumberEditText.text.toString(), 0, cardNumberEditText.text.toString().length, bounds)
                val textWidth = bounds.width().toDouble()
                // shrink the text when it nearly fills the field, grow it back up to the default size when there is room
                when {
                    textWidth >= width * (1 - padding) -> cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        (cardNumberEditText.textSize * (1 - multiplier)).toFloat())
                    textWidth < width * (1 - endPadding) ->
                        if (cardNumberEditText.textSize * (1 + multiplier) < defaultTextSize) {
                            cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                (cardNumberEditText.textSize * (1 + multiplier)).toFloat())
                        } else cardNumberEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize)
                }
                cardNumberEditText.addTextChangedListener(this)
                // The view model receives the text with its grouping spaces still in it.
                cardNumberViewModel.onCardNumberChanged(cardNumberEditText.text.toString())
                showCardNumberError(false)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Texts of three or fewer characters are left untouched. The watcher is removed so
                // the setText calls below don't re-enter it.
                if (!s.isNullOrEmpty() && s.length > 3) {
                    cardNumberEditText.removeTextChangedListener(this)

                    val cleanString = s.toString().replace("\\s+".toRegex(), "").trim()
                    // Each four characters of formatted text hold three digits and a space, so
                    // start / 4 is the number of spaces before the edit. For start 5 this gives 1,
                    // so newStart is 4, a position counted in digits.
                    val div = start / 4
                    val newStart = start - div

                    // digits are regrouped by three, separated by spaces; deleting a space removes the digit before it
                    if ((before == 1) && ((newStart) % 3 == 0) && (cleanString.length > newStart)) {
                        val prefix = if (start > 0) s.toString().substring(0, start - 1) else ""
                        val postfix = if (s.toString().length > start) s.toString().substring(start) else ""
                        cardNumberEditText.setText(
                            (prefix + postfix).replace("\\s+".toRegex(), "").trim().replace("...".toRegex(), """${'$'}0 """).trim())
                    } else cardNumberEditText.setText(cleanString.replace("...".toRegex(), """${'$'}0 """).trim())

                    val position: Int

                    when {
                        count > 0 -> {
                            // After an insertion, the cursor goes after the inserted digits plus
                            // one space per full group. Typing at start 7 of "123 456" gives
                            // newStart 6, so the position is 7 + 7 / 3 = 9, the end of "123 456
                            // 7". Positions past the end are clamped to the length.
                            position = newStart + count + ((newStart + count) / 3)
                            if (position <= cardNumberEditText.text?.length!!) {
                                cardNumberEditText.setSelection(position)
                            } else cardNumberEditText.setSelection(cardNumberEditText.text?.length!!)
                        }
                        before > 0 -> {
                            // After a deletion, the cursor steps back one when start is a multiple
                            // of 4, or when a single character was removed at a group boundary.
                            // The result is clamped between 0 and the text length.
                            position = start - (if ((start % 4 == 0) || (newStart % 3 == 0) && (before == 1)) 1 else 0)
                            if (position <= cardNumberEditText.text?.length!!) {
                                cardNumberEditText.setSelection(if (position >= 0) position else 0)
                            } else cardNumberEditText.setSelection(cardNumberEditText.text?.length!!)
                        }
                        else -> cardNumberEditText.setSelection(cardNumberEditText.text?.length!!)
                    }

                    cardNumberEditText.addTextChangedListener(this)
                }
            }
        })

        cardNumberEditText.setOnEditorActionListener(EditorActionListener(this, 1))

        imageAction.setOnClickListener(ViewClickListener(this, 0))
        imageBalance.setOnClickListener(ViewClickListener(this, 1))
        buttonBalance.setOnClickListener(ViewClickListener(this, 2))

        // Every observer below is tied to viewLifecycleOwner, so it is dropped when the view is
        // destroyed and registered again on the next onCreateView.
        virtualCardViewModel.virtualCardData.observe(viewLifecycleOwner, LiveDataObserver(this, 10))
        cardNumberViewModel.inputState.observe(viewLifecycleOwner, LiveDataObserver(this, 11))
        cardNumberViewModel.copyData.observe(viewLifecycleOwner, LiveDataObserver(this, 12))
        favoriteCardsViewModel.deletedCard.observe(viewLifecycleOwner, LiveDataObserver(this, 13))
        favoriteCardsViewModel.cards.observe(viewLifecycleOwner, LiveDataObserver(this, 14))

        virtualCardViewModel.activationStarted.observe(viewLifecycleOwner, LiveDataObserver(this, 0))
        cardNumberViewModel.numberError.observe(viewLifecycleOwner, LiveDataObserver(this, 1))
        cardNumberViewModel.copyPrepared.observe(viewLifecycleOwner, LiveDataObserver(this, 2))
        virtualCardViewModel.virtualCardDataError.observe(viewLifecycleOwner, LiveDataObserver(this, 3))
        cardNumberViewModel.numberException.observe(viewLifecycleOwner, LiveDataObserver(this, 4))
        virtualCardViewModel.virtualCardError.observe(viewLifecycleOwner, LiveDataObserver(this, 5))
        cardNumberViewModel.numberCheck.observe(viewLifecycleOwner, LiveDataObserver(this, 6))
        virtualCardViewModel.activationFinished.observe(viewLifecycleOwner, LiveDataObserver(this, 7))
        cardNumberViewModel.layoutState.observe(viewLifecycleOwner, LiveDataObserver(this, 8))
        virtualCardViewModel.activationProgress.observe(viewLifecycleOwner, LiveDataObserver(this, 9))

        // Initial focus goes to the card body, not to the number field.
        cardBody.requestFocus()

        // Needed for onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true)
        return root
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val result: Boolean = super.onOptionsItemSelected(item)
        // On the home button, the soft keyboard is hidden. If no view has focus, currentFocus!!
        // throws, and the exception is swallowed. The result from super is returned either way.
        if (android.R.id.home == item.itemId) {
            try {
                (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(requireActivity().currentFocus!!.windowToken, 0)
            } catch (_: Exception) {
            }
        }
        return result
    }
}
