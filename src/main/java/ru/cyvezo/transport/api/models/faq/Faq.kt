/*
 * One FAQ entry: its title and answer text.
 */
package ru.cyvezo.transport.api.models.faq

data class Faq(
    val title: String = "",
    val answer: String = "",
)
