/*
 * Body holding just a status, which stays 0 if the field is missing.
 */
package ru.cyvezo.transport.api.models

data class StatusResponse(val status: Int = 0)
