/*
 * Bootstraps the application and offers a few platform helpers. start() logs the platform, opens a
 * Store in a per-OS data folder, and builds the single App with an Api keyed by a hashed machine
 * id. It then applies the stored language and resumes ConnectService. Because instance is
 * lateinit, start() must run before any code reads App.instance.
 */
package com.dalletor.app

import com.dalletor.app.core.Api
import com.dalletor.app.core.Config
import com.dalletor.app.core.I18n
import com.dalletor.app.core.Log
import com.dalletor.app.core.Store
import com.dalletor.app.vpn.ConnectService
import java.awt.Desktop
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.security.MessageDigest

/**
 * The constructor is private, so the companion's start() is the only place an App is created.
 */
class App private constructor(val store: Store, val api: Api) {

    companion object {
        lateinit var instance: App

        private val mac = Config.MAC

        private fun folder(): File {
            // A dalletor.data system property overrides the per-OS location.
            System.getProperty("dalletor.data")?.let { return File(it) }
            return if (Config.WINDOWS) {
                // If LOCALAPPDATA is unset, the folder falls back to user.home.
                File(System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home"), "DalleTor")
            } else {
                // On other non-Windows systems this gives a hidden ~/.dalletor folder.
                File(System.getProperty("user.home"), if (mac) "Library/Application Support/DalleTor" else ".dalletor")
            }
        }

        fun start() {
            Log.line(
                "DalleTor 0.1.7 on ${System.getProperty("os.name")} " +
                        "${System.getProperty("os.version")} ${System.getProperty("os.arch")}, " +
                        "Java ${System.getProperty("java.version")}"
            )
            // Store is created first because both Api and I18n.use read from it, and
            // ConnectService.resume() runs only after instance is assigned.
            val store = Store(folder())
            instance = App(store, Api(store, hardwareId()))
            I18n.use(store.language)
            ConnectService.resume()
        }

        // One stable id for this machine: a salted SHA-256 of the OS install id,
        // so the raw value is never passed on. Empty if unreadable.
        private fun hardwareId(): String {
            val raw = runCatching {
                when {
                    Config.WINDOWS -> {
                        val out = ProcessBuilder(
                            "reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography",
                            "/v", "MachineGuid"
                        ).start().inputStream.bufferedReader().use { it.readText() }
                        // If the pattern does not match, this yields null, and hardwareId returns
                        // an empty string.
                        Regex("MachineGuid\\s+REG_SZ\\s+(\\S+)").find(out)?.groupValues?.get(1)
                    }
                    mac -> {
                        val out = ProcessBuilder(
                            "/usr/sbin/ioreg", "-rd1", "-c", "IOPlatformExpertDevice"
                        ).start().inputStream.bufferedReader().use { it.readText() }
                        Regex("\"IOPlatformUUID\" = \"([^\"]+)\"").find(out)?.groupValues?.get(1)
                    }
                    else -> File("/etc/machine-id").readText().trim()
                }
            }.getOrNull() ?: return ""
            // The same raw id always hashes to the same value, so the id stays stable across runs.
            val bytes = MessageDigest.getInstance("SHA-256")
                .digest("dalletor:$raw".toByteArray())
            // Each byte becomes two lowercase hex digits, so the result is 64 characters long.
            return bytes.joinToString("") { "%02x".format(it) }
        }

        // Best effort, never fatal; falls back to a generic name.
        fun deviceName(): String = runCatching {
            when {
                Config.WINDOWS -> System.getenv("COMPUTERNAME")
                mac -> ProcessBuilder("/usr/sbin/scutil", "--get", "ComputerName")
                    .start().inputStream.bufferedReader().use { it.readText() }.trim()
                else -> InetAddress.getLocalHost().hostName
            }
        }.getOrNull().takeUnless { it.isNullOrEmpty() } ?: if (Config.WINDOWS) "Windows PC" else if (mac) "Mac" else "Linux PC"

        fun openUrl(url: String) {
            // Failures are swallowed by runCatching, and the open process is not waited on.
            if (mac) runCatching { ProcessBuilder("/usr/bin/open", url).start() }
            else runCatching { Desktop.getDesktop().browse(URI(url)) }
        }
    }
}
