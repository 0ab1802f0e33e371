/*
 * About-info response holding nothing beyond its status.
 */
package ru.cyvezo.transport.api.models.info

data class AboutResponse(val status: Int = 0)
