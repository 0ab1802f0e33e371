/*
 * Wraps the profile endpoints of the API service. Every call first goes through sign, which makes
 * sure a session is open and returns a hash of the region followed by the call's values. It then
 * sends the region, the key alias as token and that signature. Each reply passes through content
 * with its status before any data is taken from it.
 */
package ru.cyvezo.transport.fragment

import card.helpers.SessionHelper
import card.mifare.AppConfig
import card.mifare.CardCipher
import errors.ApiException
import ru.cyvezo.transport.api.helpers.ApiClient
import ru.cyvezo.transport.api.models.app.AppRemoveRequestBody
import ru.cyvezo.transport.api.models.feedback.FeedbackRequestBody
import ru.cyvezo.transport.api.models.paymethod.PaymethodRemoveRequestBody
import ru.cyvezo.transport.api.models.profile.ProfileUpdateRequestBody
import util.CardUtils

/** The user's account on the server: profile fields, linked devices, saved payment methods and feedback. */
class ProfileRepository {
    private val api = ApiClient.apiService()
    /**
     * Read on every use, so a region change applies to the next call.
     */
    private val region get() = AppConfig.region
    /**
     * Also read on every use; the !! throws when CardCipher has no key alias.
     */
    private val token get() = CardCipher.keyAlias!!

    /** Opens the session if needed and signs the region followed by [values]. */
    private suspend fun sign(vararg values: String): String {
        val session = SessionHelper(api).ensureSession(false)
        // A non-zero session status aborts the call with ApiException before any request is sent.
        if (session.status != 0) throw ApiException(session.status)
        // Example: region 7 with field "email" hashes the string "7email", and a call without
        // values hashes just "7".
        return CardUtils.hash(region.toString() + values.joinToString(""))
    }

    suspend fun getField(field: String): String? {
        val signature = sign(field)
        return api.getProfileField(region, field, token, signature).content { it.status }.value
    }

    suspend fun setField(field: String, value: String) {
        val signature = sign(field)
        api.updateProfileField(region, field, token, signature, ProfileUpdateRequestBody(value)).content { it.status }
    }

    /**
     * Example: 1 sends the text "1" as the value of "email-news".
     */
    suspend fun setEmailNewsNotifications(enabled: Int) = setField("email-news", enabled.toString())

    /**
     * Signs with no values, so the signature covers only the region; the other list and remove
     * calls below sign the same way.
     */
    suspend fun devices() = sign().let { api.getAppsList(region, token, it).content { r -> r.status }.data }

    suspend fun removeDevice(id: String) {
        sign().let { api.removeApp(region, token, it, AppRemoveRequestBody(id)).content { r -> r.status } }
    }

    suspend fun paymethods() = sign().let { api.getPaymethodsList(region, token, it).content { r -> r.status }.data }

    suspend fun removePaymethod(id: String) {
        sign().let { api.removePaymethod(region, token, it, PaymethodRemoveRequestBody(id)).content { r -> r.status } }
    }

    suspend fun feedbackSubjects() = sign().let { api.getFeedbackSubjectsList(region, token, it).content { r -> r.status }.data }

    suspend fun sendFeedback(body: FeedbackRequestBody) {
        sign().let { api.sendFeedback(region, token, it, body).content { r -> r.status } }
    }
}
