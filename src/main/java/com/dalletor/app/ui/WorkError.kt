package com.dalletor.app.ui

/** Runs [block], returning the error it threw (null when it succeeded) instead of crashing. */
internal suspend fun workError(block: suspend () -> Unit): Throwable? =
    try { block(); null } catch (e: Throwable) { e }
