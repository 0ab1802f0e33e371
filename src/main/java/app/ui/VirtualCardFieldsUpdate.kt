/*
 * Refreshes virtual card field labels at most once a day per region, group and language. It
 * records the current time in shared preferences before doing the work. It then collects the
 * distinct labels of all perso infos, hands them to the card data source and asks the view model
 * to reload perso info. Any failure before that reload ends the method without it.
 */
package app.ui

import android.content.Context
import card.mifare.AppConfig

import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.math.abs

import ru.cyvezo.transport.App
import ru.cyvezo.transport.fragment.VirtualCardViewModel
import ru.cyvezo.transport.utils.SettingsKeys

/**
 * Обновление полей виртуальных карт.
 */
class VirtualCardFieldsUpdate(private val viewModel: VirtualCardViewModel) {
    
    suspend fun update() {
        try {
            val PREFS_PERSO_VCARD_UPDATE_FIELDS: String =
                "personal-card-update-fields_"
            // The preferences file depends on region and group and the key on language, so each
            // combination is throttled separately; a missing key reads as 0, which forces an
            // update.
            val lastUpdDate = App.getContext().getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionCode,
                    AppConfig.groupCode,
                ), Context.MODE_PRIVATE
            ).getLong(
                PREFS_PERSO_VCARD_UPDATE_FIELDS + helpers.AppHelpers.languageSuffix(), 0
            )
            val now = System.currentTimeMillis()
            // Because of abs, a stamp 23 hours in the past or 23 hours in the future both skip the
            // update.
            if (abs(now - lastUpdDate) < TimeUnit.DAYS.toMillis(1)) {
                return // раз в день обновление
            }
            
            // The stamp is saved before the fetch, so a failed updateCardFields still blocks
            // another attempt for a day.
            App.getContext().getSharedPreferences(
                SettingsKeys.getRegionalVCardGroupName(
                    AppConfig.regionCode,
                    AppConfig.groupCode,
                ), Context.MODE_PRIVATE
            )
                .edit().putLong(PREFS_PERSO_VCARD_UPDATE_FIELDS + helpers.AppHelpers.languageSuffix(), now).commit()
            
            val fieldsNeeded = ArrayList<String>() // все подписи полей карт без повторов
            // A null map counts as empty, so an empty label list is sent.
            for ((_, perso) in viewModel.persoInfos.value ?: HashMap()) {
                for (f in perso.fields) {
                    val label = f.label
                    if (!fieldsNeeded.contains(label))
                        fieldsNeeded.add(label)
                }
            }
            
            val ds = viewModel.cardRepository.provider().dataSource()
            ds.updateCardFields(fieldsNeeded)
        } catch (_: Exception) {
            return
        }
        
        try {
            viewModel.updateCardsPersoInfo()
        } catch (_: Exception) {
        }
    }
}
