package com.dalletor.app.ui

import com.dalletor.app.core.Location
import org.json.JSONObject

// Everything the screens read, as one immutable snapshot.
data class UiState(
    val signedIn: Boolean = false, val busy: Boolean = false, val error: String? = null,
    val email: String = "", val locations: List<Location> = emptyList(), val selected: String? = null,
    val plan: String = "", val expires: String = "", val active: Boolean = false, val renewalOnly: Boolean = false,
    val update: JSONObject? = null, val forced: String = "", val support: String = "support@mail.example", val free: Boolean = false,
    val freeOffered: Boolean = true,
    val locked: List<Place> = emptyList(),
    val plans: List<PlanOffer> = emptyList(),
    val speedLimit: Int = 0,
    val theme: String = "system",
    val autoConnect: Boolean = false,
    val favorites: Set<String> = emptySet(),
    val latency: Map<String, Int> = emptyMap(),
    val devices: List<DeviceInfo> = emptyList(),
    val deviceLimit: Int = 0,
    val usedBytes: Long = 0,
    val limitGb: Int = 0,
    val daysLeft: Int = -1,
    val hasUsage: Boolean = false,
    val lang: String = "en",
    val langChoice: String = "",
    val notices: List<Notice> = emptyList(),
    val limitReached: Boolean = false,
    val regionBlocked: Boolean = false,
    val deviceCap: String = "",
    val finishing: Boolean = false,
    val trial: Trial? = null,
    val trialTerms: Trial? = null,
    val onTrial: Boolean = false,
    val wantTrial: Boolean = false, val note: String = "",
    val localOffered: Boolean = false,
    val localChoices: List<String> = emptyList(),
    val local: Set<String> = emptySet(),
    val localBusy: String = "",
    val localError: String = "",
    val here: String = "",
)
