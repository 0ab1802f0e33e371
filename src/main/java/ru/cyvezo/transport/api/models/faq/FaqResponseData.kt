/*
 * Holds the single Faq of a response, or null.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqResponseData(val faq: Faq? = null)
