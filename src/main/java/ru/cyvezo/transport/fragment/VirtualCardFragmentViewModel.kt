package ru.cyvezo.transport.fragment

import androidx.lifecycle.ViewModel

/** The virtual card screen's own view model; the screen keeps nothing in it yet. */
class VirtualCardFragmentViewModel : ViewModel()
