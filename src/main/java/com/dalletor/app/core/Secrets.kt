package com.dalletor.app.core

import java.io.File

/**
 * OS raktų saugykla vault slaptam raktui.
 *
 * - macOS — Keychain (per /usr/bin/security; servisas `com.dalletor.app`).
 * - Windows — DPAPI (per powershell `ProtectedData`, CurrentUser), raktas `key.dpapi` nurodytame kataloge.
 */
object Secrets {
    private const val SERVICE = "com.dalletor.app"
    private const val TOOL = "/usr/bin/security"
    private const val POWERSHELL = "powershell.exe"

    /** Perskaito raktą arba null, jei jo nėra arba sistema jo negali pateikti. */
    fun read(dir: File): String? =
        if (Config.WINDOWS) readWindows(dir) else readKeychain()

    fun write(dir: File, secret: String) {
        if (Config.WINDOWS) writeWindows(dir, secret) else writeKeychain(secret)
    }

    // ---- macOS Keychain -------------------------------------------------

    private fun readKeychain(): String? {
        if (!File(TOOL).exists()) return null
        return runCatching {
            val p = ProcessBuilder(
                TOOL, "find-generic-password", "-a", "state", "-s", SERVICE, "-w"
            ).redirectErrorStream(false).start()
            // Stdout is read fully before waitFor so a full pipe cannot stall the child. With -w
            // it holds only the password.
            val out = p.inputStream.bufferedReader().readText().trim()
            // A non-zero exit, such as when no matching item exists, yields null, the same as a
            // missing tool.
            if (p.waitFor() == 0 && out.isNotEmpty()) out else null
        }.getOrNull()
    }

    private fun writeKeychain(secret: String) {
        if (!File(TOOL).exists()) return
        // Kabutės, kairinis brūkšnys ar eilutės pabaiga leistų įterpti kitą security komandą.
        if (secret.any { it == '"' || it == '\\' || it == '\n' || it == '\r' }) return
        runCatching {
            // Slaptažodis perduodamas interaktyviniu režimu — stdin, ne argv.
            // -U atnaujina esamą įrašą vietoj klaidos.
            val p = ProcessBuilder(TOOL, "-i").start()
            // Closing stdin through use gives security -i the end of its input, so it exits and
            // waitFor returns.
            p.outputStream.bufferedWriter().use { w ->
                w.write("add-generic-password -U -a state -s $SERVICE -w \"$secret\"\n")
            }
            p.waitFor()
        }
    }

    // ---- Windows DPAPI --------------------------------------------------

    private fun dpapi(method: String, input: String): String? = runCatching {
        // Base64 eilutė į stdin, ne argumentu.
        val script = "Add-Type -AssemblyName System.Security; " +
            "\$v = [Console]::In.ReadToEnd().Trim(); " +
            "[Convert]::ToBase64String([Security.Cryptography.ProtectedData]::$method(" +
            "[Convert]::FromBase64String(\$v), \$null, 'CurrentUser'))"
        val p = ProcessBuilder(POWERSHELL, "-NoProfile", "-NonInteractive", "-Command", script).start()
        // The script decodes its input as Base64, so a secret must be Base64 text. Closing stdin
        // lets ReadToEnd finish.
        p.outputStream.bufferedWriter().use { it.write(input) }
        val out = p.inputStream.bufferedReader().readText().trim()
        if (p.waitFor() == 0 && out.isNotEmpty()) out else null
    }.getOrElse { Log.failed("vault", it); null }

    private fun readWindows(dir: File): String? {
        val f = File(dir, "key.dpapi")
        // Unprotect returns Base64 again, the same form the secret was written in.
        return if (f.exists()) dpapi("Unprotect", f.readText()) else null
    }

    private fun writeWindows(dir: File, secret: String) {
        // If Protect fails, any existing key.dpapi is left unchanged.
        val enc = dpapi("Protect", secret) ?: return
        File(dir, "key.dpapi").writeText(enc)
    }
}
