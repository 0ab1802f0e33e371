/*
 * Holds card data text and its update value, both nullable and null by default.
 */
package ru.cyvezo.transport.virtualcard

data class PCardInfo (
    val data: String? = null,
    val updated: String? = null
)
