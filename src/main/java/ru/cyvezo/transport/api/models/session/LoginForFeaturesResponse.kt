/*
 * The reply to the features login, holding only a status code that defaults to 0.
 */
package ru.cyvezo.transport.api.models.session

data class LoginForFeaturesResponse(val status: Int = 0)
