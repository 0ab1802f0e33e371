/*
 * Request body that names by id the app entry to remove.
 */
package ru.cyvezo.transport.api.models.app

data class AppRemoveRequestBody(val id: String = "")
