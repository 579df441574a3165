package com.dalletor.app.core

import java.io.File
import java.time.Instant

// Writes each line to stderr and to a log file, which is cleared once it grows past about 1 MB.
object Log {
    private val file: File = if (Config.WINDOWS) {
        val dir = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home")
        File(dir, "DalleTor/DalleTor.log")
    } else {
        File(System.getProperty("user.home"), "Library/Logs/DalleTor.log")
    }

    @Synchronized
    fun line(text: String) {
        val row = "${Instant.now()} $text"
        System.err.println(row)
        // File errors are ignored; the stderr copy is still written.
        runCatching {
            file.parentFile.mkdirs()
            // Checked before appending, so the file stays near 1,000,000 bytes plus one row.
            if (file.length() > 1_000_000) file.delete()
            file.appendText(row + "\n")
        }
    }

    /**
     * The message is cut to 200 characters; a null message prints "null".
     */
    fun failed(what: String, e: Throwable) =
        line("$what: ${e.javaClass.simpleName}: ${e.message?.take(200)}")
}
