/*
 * Immutable value describing one node: its id, name, country, city, online flag, load and list of
 * entries.
 */
package com.dalletor.app.core

data class Location(
    val nodeId: String,
    val name: String,
    val country: String,
    val city: String,
    val online: Boolean,
    val load: Int,
    val entries: List<Entry>,
)
