/*
 * Holds the regulations URL, or null when it is absent.
 */
package ru.cyvezo.transport.api.models.info

data class RegulationsResponseData(val url: String? = null)
