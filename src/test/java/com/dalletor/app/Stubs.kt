/*
 * Shared per-JVM setup for the tests. Its init launches the API and helper scripts, sets the
 * dalletor.* properties and starts App, so it must run before anything reads those; touching app
 * or vm triggers it. until and await poll every 50 ms for up to 40 seconds.
 */
package com.dalletor.app

import com.dalletor.app.ui.UiState
import com.dalletor.app.ui.Vm
import java.net.ServerSocket
import java.nio.file.Files

/**
 * Starts the two stand-ins (stubs/) on free loopback ports, points the app's settings at them, with
 * a dead address listed first in dalletor.api, and starts the app. Each test class runs in its own JVM.
 */
object Stubs {
    private val processes = mutableListOf<Process>()
    private val helper: Process

    private fun launch(script: String): Pair<Process, List<Int>> {
        val p = ProcessBuilder("python3", "stubs/$script").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        processes += p
        // Each script first prints its ports as one space-separated line; for the helper, that is
        // its own port and then the probe port.
        return p to p.inputStream.bufferedReader().readLine().trim().split(" ").map { it.toInt() }
    }

    init {
        // The hook destroys the scripts when the JVM exits, even if a test fails.
        Runtime.getRuntime().addShutdownHook(Thread { processes.forEach { it.destroy() } })
        val api = launch("api.py").second[0]
        val (h, ports) = launch("helper.py")
        helper = h
        // The port is freed at once, so the first API address refuses connections.
        val dead = ServerSocket(0).use { it.localPort }
        System.setProperty("dalletor.api", "http://127.0.0.1:$dead,http://127.0.0.1:$api")
        System.setProperty("dalletor.mirrors", "")
        System.setProperty("dalletor.helper", "127.0.0.1:${ports[0]}")
        System.setProperty("dalletor.probes", "http://127.0.0.1:${ports[1]}/generate_204")
        System.setProperty("dalletor.data", Files.createTempDirectory("dalletor").toString())
        App.start()
    }

    val app: App = App.instance

    fun stopHelper() { helper.destroy(); helper.waitFor() }

    /** Holds the helper's answers back (STOP) or lets them go (CONT), as a helper slow to answer would. */
    fun signalHelper(signal: String) { ProcessBuilder("kill", "-$signal", "${helper.pid()}").start().waitFor() }

    /** A Vm signed in to a new account; with [trial] it takes the trial (once per device) at sign-up. */
    fun signedIn(email: String, trial: Boolean = true): Vm {
        val vm = Vm()
        vm.chooseTrial(trial)
        vm.signIn(email, "password1", create = true)
        // Without a trial only the session matters; with one, it also waits for locations and
        // devices to arrive.
        await(vm) { it.hasSession && !it.busy && (!trial || it.locations.isNotEmpty() && it.devices.isNotEmpty()) }
        return vm
    }

    /** The one account of this test class that took the device's trial. */
    val vm: Vm by lazy { signedIn("ann@example.com") }

    fun <T> until(what: () -> T, ok: (T) -> Boolean): T {
        val stop = System.currentTimeMillis() + 40_000
        while (true) {
            val v = what()
            if (ok(v)) return v
            // check throws IllegalStateException, showing the last value, once the 40 seconds are
            // up.
            check(System.currentTimeMillis() < stop) { "timed out; last: $v" }
            Thread.sleep(50)
        }
    }

    fun await(vm: Vm, ok: (UiState) -> Boolean): UiState = until({ vm.ui.value }, ok)
}
