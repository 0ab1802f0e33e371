/*
 * Status plus regulations data carrying an optional URL.
 */
package ru.cyvezo.transport.api.models.info

data class RegulationsResponse(
    val status: Int = 0,
    val data: RegulationsResponseData? = null,
)
