package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModelProvider
import ru.cyvezo.transport.CityExport

/** The main activity's base in place of Hilt's generated one: its view models come from the app's factory. */
abstract class Hilt_NewMainActivity : BaseActivity() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = CityExport.instance.viewModelFactory(super.defaultViewModelProviderFactory)
}
