/*
 * A banner: a numeric id and HTML content.
 */
package ru.cyvezo.transport.api.models.banner

data class Banner(val id: Int = 0, val html: String = "")
