/*
 * Groups markers under an id with a radius and optional colours.
 */
package ru.rustore.geo.data

data class Cluster(
    val id: String,
    val markers: List<MarkerEntity>,
    val radius: Int,
    val textColor: String? = null,
    val backgroundColor: String? = null,
)
