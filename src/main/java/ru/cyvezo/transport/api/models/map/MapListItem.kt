/*
 * A map in a list: a numeric id and a name.
 */
package ru.cyvezo.transport.api.models.map

data class MapListItem(
    val id: Int = 0,
    val name: String = "",
)
