/*
 * A server service entry: a name, empty by default, and an optional url.
 */
package ru.cyvezo.transport.api.models.service

data class ServiceItem(val url: String? = null, val name: String = "")
