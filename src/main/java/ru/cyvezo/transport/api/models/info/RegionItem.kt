/*
 * A region: a numeric id and a name.
 */
package ru.cyvezo.transport.api.models.info

data class RegionItem(
    val id: Int = 0,
    val name: String = "",
)
