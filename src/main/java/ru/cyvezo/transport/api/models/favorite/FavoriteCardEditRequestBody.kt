/*
 * Edit-favourite request with the same fields as the add request body.
 */
package ru.cyvezo.transport.api.models.favorite

data class FavoriteCardEditRequestBody(
    val number: String = "",
    val position: Int? = null,
    val lastEditDate: String = "",
)
