/*
 * One app entry, identified only by its string id.
 */
package ru.cyvezo.transport.api.models.app

data class AppItem(val id: String = "")
