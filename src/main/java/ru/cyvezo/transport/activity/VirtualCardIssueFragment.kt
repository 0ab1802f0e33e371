package ru.cyvezo.transport.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R

/** The issue of a new virtual card: profile, colour, PIN, payment. */
class VirtualCardIssueFragment(private val profileId: Int? = null) : Fragment() {
    var childScreen: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    fun navigateBack() {
    }
}
