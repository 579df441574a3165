package com.dalletor.app.core

/** Build-time facts: the OS this runs on and the addresses compiled in. */
object Config {
    private val os = System.getProperty("os.name").lowercase()
    val MAC = os.startsWith("mac")
    val WINDOWS = os.startsWith("windows")
    val PLATFORM = if (WINDOWS) "windows" else if (MAC) "macos" else "linux"

    /** The worker addresses; a comma-separated dalletor.api system property overrides them. */
    val API_ENDPOINTS = list("dalletor.api", "https://api.dalletor.example")

    /** Where a signed bootstrap can be fetched when no worker answers; dalletor.mirrors overrides them. */
    val MIRRORS = list("dalletor.mirrors", "https://mirror.dalletor.example/bootstrap.json")

    private fun list(property: String, default: String) =
        (System.getProperty(property) ?: default).split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
