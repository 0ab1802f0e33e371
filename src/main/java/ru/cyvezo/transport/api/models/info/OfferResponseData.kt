/*
 * Holds the offer's URL, null when the server sends none.
 */
package ru.cyvezo.transport.api.models.info

data class OfferResponseData(val url: String? = null)
