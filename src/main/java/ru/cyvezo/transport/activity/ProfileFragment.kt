package ru.cyvezo.transport.activity

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import ru.cyvezo.transport.R

/** The profile and its settings; [showSettings] opens the settings at once. */
class ProfileFragment(private val showSettings: Boolean = false, private val mode: Int = 1) : Fragment() {
    var childScreen: Fragment? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_screen, container, false)

    fun navigateBack() {
    }
}
