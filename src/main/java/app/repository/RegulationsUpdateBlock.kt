/*
 * Fetches the regulations from the API and saves their URL in the region's preferences under
 * "documents". It returns whether that commit succeeded.
 */
package app.repository

import android.content.Context
import card.mifare.AppConfig
import ru.cyvezo.transport.App
import errors.ApiException
import ru.cyvezo.transport.utils.SettingsKeys

internal suspend fun InfoWorkerImpl.regulationsUpdateBlock(): Boolean {
  val response = api.getRegulations()

  // Statuses 0 and 7 both count as success. Any other status first removes the stored value, then
  // throws ApiException with that status.
  if (response.status != 0 && response.status != 7) {
    val prefs = App.getContext().getSharedPreferences(
      SettingsKeys.getRegionalSettingsGroupName(AppConfig.region),
      Context.MODE_PRIVATE
    )
    prefs.edit().remove("documents").commit()

    throw ApiException(response.status)
  }

  val prefs = App.getContext().getSharedPreferences(
    SettingsKeys.getRegionalSettingsGroupName(AppConfig.region),
    Context.MODE_PRIVATE
  )
  // When the response has no data, an empty string is stored.
  return prefs.edit()
    .putString("documents", response.data?.url ?: "")
    .commit()
}
