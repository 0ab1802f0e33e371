package ru.cyvezo.transport

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.virtualcard.VirtualCardApi
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorker
import ru.cyvezo.transport.virtualcard.VirtualCipurseAPDUWorkerImpl
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorker
import ru.cyvezo.transport.virtualcard.VirtualCipurseCardWorkerImpl
import ru.cyvezo.transport.virtualcard.VirtualCipurseCryptoWorkerImpl

/** The region's virtual-card parts, made once for the app: the card store (one for all users of it) and the card server. */
class CityExport(private val cardWorker: VirtualCipurseCardWorker) {
    fun cardWorker() = cardWorker

    fun worker() = cardWorker

    fun apiProvider() = this

    fun getApi() = VirtualCardApi

    fun apduWorker(): VirtualCipurseAPDUWorker = VirtualCipurseAPDUWorkerImpl(cardWorker, VirtualCipurseCryptoWorkerImpl())

    /** The view-model factory of the screens that ask for VirtualCardViewModel; other view models come from [fallback]. */
    fun viewModelFactory(fallback: ViewModelProvider.Factory) = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T =
            if (modelClass == VirtualCardViewModel::class.java) VirtualCardViewModel(this@CityExport) as T
            else fallback.create(modelClass, extras)
    }

    companion object {
        val instance by lazy { CityExport(VirtualCipurseCardWorkerImpl()) }
    }
}
