/*
 * A services list reply: a status code and its service entries, empty by default.
 */
package ru.cyvezo.transport.api.models.service

data class ServicesListResponse(
    val status: Int = 0,
    val data: List<ServiceItem> = emptyList(),
)
