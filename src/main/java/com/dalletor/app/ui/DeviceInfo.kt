package com.dalletor.app.ui

/** A device signed in to the account; [current] marks this one. */
data class DeviceInfo(
    val id: String,
    val name: String,
    val platform: String,
    val current: Boolean,
    val lastActive: String,
)
