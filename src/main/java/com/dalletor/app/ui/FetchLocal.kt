package com.dalletor.app.ui

import com.dalletor.app.core.Local

/** Fetches the local data for [cc] into the store's local dir; true on success. Never throws. */
internal suspend fun fetchLocal(vm: Vm, cc: String): Boolean =
    runCatching { Local.fetch(vm.store.localDir, vm.api, cc); true }.getOrDefault(false)
