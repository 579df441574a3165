package com.dalletor.app.ui

/** A notice for the user; [warning] marks it as a warning. */
data class Notice(
    val id: String,
    val title: String,
    val body: String,
    val url: String,
    val warning: Boolean,
)
