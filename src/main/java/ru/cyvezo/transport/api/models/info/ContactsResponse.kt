package ru.cyvezo.transport.api.models.info

data class ContactsResponse(val status: Int = 0)
