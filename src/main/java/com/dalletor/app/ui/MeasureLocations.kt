package com.dalletor.app.ui

import com.dalletor.app.core.Location
import com.dalletor.app.core.Plan
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.async

/** Measures latency for [locs] in parallel, stores it, paints, and reports the locations that have a probe target. */
internal suspend fun CoroutineScope.measureLocations(vm: Vm, locs: List<Location>) {
    // If node ids repeat, toMap keeps the last pair.
    val measured = locs.map { async { probeLatency(it) } }.awaitAll().filterNotNull().toMap()
    if (measured.isNotEmpty()) {
        vm.store.latency = measured
        vm.ui.value = vm.load(vm.ui.value.busy, vm.ui.value.error)
    }
    // Locations whose probe failed are still reported, just without an entry in measured.
    vm.report(locs.filter { Plan.probeTarget(it) != null }, measured)
}
