/*
 * A base for the main activity: it sends view-model creation through CityExport's factory and
 * answers requests for the generated component with AppComponents.
 */
package ru.cyvezo.transport.activity

import androidx.lifecycle.ViewModelProvider
import app.ui.AppComponents
import dagger.hilt.internal.GeneratedComponentManager
import ru.cyvezo.transport.CityExport

/**
 * The main activity's base in place of Hilt's generated one: its view models come from the app's factory, and the
 * screens on the Hilt fragment bases get their component from it.
 */
abstract class Hilt_NewMainActivity : BaseActivity(), GeneratedComponentManager<Any> {
    /**
     * Built again on every read; it wraps the default factory, which serves every class except
     * VirtualCardViewModel.
     */
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = CityExport.instance.viewModelFactory(super.defaultViewModelProviderFactory)

    override fun generatedComponent(): Any = AppComponents
}
