package com.dalletor.app.ui

/** A pickable exit: the country, then the city. */
data class Place(
    val id: String,
    val country: String,
    val city: String,
)
