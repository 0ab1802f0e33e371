/*
 * Purchase request: nullable key, data, version, owner and password, while type, zone, period,
 * price and bonus default to 0.
 */
package ru.cyvezo.transport.api.models.card

data class CardPurchaseRequestBody(
    val key: String? = null,
    val data: String? = null,
    val version: Int? = null,
    val type: Int = 0,
    val zone: Int = 0,
    val period: Int = 0,
    val price: Int = 0,
    val bonus: Int = 0,
    val owner: String? = null,
    val password: String? = null,
)
