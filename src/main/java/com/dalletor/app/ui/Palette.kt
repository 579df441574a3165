package com.dalletor.app.ui

import androidx.compose.ui.graphics.Color

/**
 * The colours of one skin, so every surface agrees. [dark] tells whether this is the
 * dark skin.
 */
data class Palette(
    val dark: Boolean,
    val bg: Color,
    val raised: Color,
    val card: Color,
    val text: Color,
    val muted: Color,
    val faint: Color,
    val line: Color,
    val accent: Color,
    /** Tone for link text. */
    val link: Color,
    /** A quiet accent wash for cards. */
    val soft: Color,
    /** Ink on a solid accent. */
    val onAccent: Color,
    val dot: Color,
    val good: Color,
    val bad: Color,
    val off: Color,
    /** Used bar track. */
    val bar: Color,
)
