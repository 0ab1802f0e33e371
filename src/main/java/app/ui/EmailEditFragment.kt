/*
 * Edits the profile e-mail through NotificationsFragmentViewModel: the views write validity, the
 * news flag and confirmation into the view model, and EmailEditObserver reacts to six of its
 * values, told apart by index. The model loads after the observers are attached.
 */
package app.ui

import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.ViewModelProvider
import ru.cyvezo.transport.R
import ru.cyvezo.transport.fragment.NotificationsFragmentViewModel

/** The profile's e-mail: the stored address, saved when the user confirms it, and the "news by e-mail" flag. */
class EmailEditFragment : HiltEmailEditFragment() {
    /**
     * NewInstanceFactory scopes one model to this fragment, made on first use.
     */
    val viewModel by lazy { ViewModelProvider(this, ViewModelProvider.NewInstanceFactory())[NotificationsFragmentViewModel::class.java] }
    lateinit var editEmail: EditText
    lateinit var buttonNext: Button
    private lateinit var news: CheckBox

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_email_edit, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        editEmail = view.findViewById(R.id.editEmail)
        buttonNext = view.findViewById(R.id.buttonNext)
        news = view.findViewById(R.id.emailNews)
        // Validity is recomputed on every edit from the trimmed text.
        editEmail.doAfterTextChanged { viewModel.emailValid.value = Patterns.EMAIL_ADDRESS.matcher(it.toString().trim()).matches() }
        news.setOnCheckedChangeListener { _, checked -> viewModel.newsChecked.value = checked }
        buttonNext.setOnClickListener { viewModel.confirmed.value = true }
        val sources = listOf(viewModel.prefilled, viewModel.isLoading, viewModel.result, viewModel.confirmed, viewModel.newsChecked, viewModel.emailValid)
        // The index is the observer's kind, from 0 for prefilled to 5 for emailValid; reordering
        // the list changes the handling.
        sources.forEachIndexed { kind, source -> source.observe(viewLifecycleOwner, EmailEditObserver(this, kind)) }
        viewModel.load()
    }

    /** Shows the "news by e-mail" flag and sends it. */
    suspend fun updateState(checked: Boolean) {
        // A changed check fires the listener above, which writes newsChecked too.
        news.isChecked = checked
        // Builds the update for the view model and calls it.
        EmailNewsNotificationsUpdate(viewModel, checked)()
    }
}
