package ru.cyvezo.transport.api.models.trip

data class TripsListResponse(val status: Int = 0)
