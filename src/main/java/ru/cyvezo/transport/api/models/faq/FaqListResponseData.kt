/*
 * Wraps the list of Faq entries, empty by default.
 */
package ru.cyvezo.transport.api.models.faq

data class FaqListResponseData(val faqs: List<Faq> = emptyList())
