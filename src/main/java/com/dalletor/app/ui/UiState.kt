package com.dalletor.app.ui

import com.dalletor.app.core.Location
import org.json.JSONObject

// Everything the screens read, as one immutable snapshot.
data class UiState(
    val hasSession: Boolean = false, val busy: Boolean = false, val error: String? = null,
    val email: String = "", val locations: List<Location> = emptyList(), val selectedNodeId: String? = null,
    val planName: String = "", val expiresAt: String = "", val subActive: Boolean = false, val renewalOnly: Boolean = false,
    val update: JSONObject? = null, val forcedProtocol: String = "", val support: String = "support@mail.example", val isFree: Boolean = false,
    val freeOffered: Boolean = true,
    val addable: List<Place> = emptyList(),
    val plans: List<PlanOffer> = emptyList(),
    val speedDownKbps: Int = 0,
    val theme: String = "system",
    val autoConnect: Boolean = false,
    val favorites: Set<String> = emptySet(),
    val latency: Map<String, Int> = emptyMap(),
    val devices: List<DeviceInfo> = emptyList(),
    val deviceLimit: Int = 0,
    val usedBytes: Long = 0,
    val dataLimitGb: Int = 0,
    val daysLeft: Int = -1,
    val usageAvailable: Boolean = false,
    val language: String = "en",
    val uiLanguage: String = "",
    val notices: List<Notice> = emptyList(),
    val limitReached: Boolean = false,
    val regionBlocked: Boolean = false,
    val deviceLimited: String = "",
    val noPlan: Boolean = false,
    val trial: Trial? = null,
    val trialTerms: Trial? = null,
    val trialActive: Boolean = false,
    val wantTrial: Boolean = false, val trialNote: String = "",
    val localOffered: Boolean = false,
    val localChoices: List<String> = emptyList(),
    val localList: Set<String> = emptySet(),
    val localBusy: String = "",
    val localError: String = "",
    val here: String = "",
)
