package com.dalletor.app.ui

import com.dalletor.app.core.Api

/** Fetches the client's current country code; "" when unknown. */
internal suspend fun lookUpCountry(api: Api): String =
    runCatching { api.call("GET", "/api/app/where").optString("country") }.getOrDefault("")
