package app.ui

import androidx.fragment.app.Fragment

/** The base of the app's plain screens. */
open class BaseFragment : Fragment()
