package com.dalletor.app.ui

import androidx.compose.ui.graphics.Color

/**
 * The header's appearance for the current state: the big word, its colour and the
 * accompanying line.
 */
data class Look(
    val title: String,
    val detail: String,
    val color: Color,
    /** What pressing the control does right now. */
    val action: String,
)
