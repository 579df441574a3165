package com.dalletor.app.ui

import com.dalletor.app.App
import com.dalletor.app.core.ApiError
import com.dalletor.app.core.I18n
import com.dalletor.app.core.KeyPair
import com.dalletor.app.core.Local
import com.dalletor.app.core.Location
import com.dalletor.app.core.Log
import com.dalletor.app.core.Plan
import com.dalletor.app.core.tr
import com.dalletor.app.vpn.ConnectService
import com.dalletor.app.vpn.VpnState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the app's screen state as one [UiState] and runs the account actions (sign-in, free tier,
 * trial, devices) against the API.
 */
class Vm {
    private val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val app = App.instance
    internal val store = app.store
    internal val api = app.api

    private var update: JSONObject? = null
    private var freeOffered = true
    private var trialTerms: Trial? = null
    private var trialOffer: Trial? = null
    private var wantTrial = false
    private var note = ""
    private var nodes: List<Place> = emptyList()
    private var plans: List<PlanOffer> = emptyList()
    private var devices: List<DeviceInfo> = emptyList()
    private var usage: JSONObject? = null
    private var lastRefresh = 0L
    private var autoDone = false
    private var limitHit = false
    private var regionBlocked = false
    private var account: JSONObject? = null
    private var notices: List<Notice> = emptyList()

    /** True while a sign-in or free-tier setup runs; refresh() stays out of its way meanwhile. */
    @Volatile private var settingUp = false

    /**
     * Bumped on every sign-in and sign-out. Work started under an older value stops instead of
     * writing results for an account that is no longer the current one.
     */
    @Volatile private var epoch = 0

    /** Serialises ready(), so two overlapping calls cannot both create a device key. */
    private val deviceLock = Mutex()

    private var localBusy = ""
    private var localError = ""
    private var here = ""

    /** Set when a connect should follow as soon as the setup finishes. */
    private var connectWhenReady = false

    /**
     * Declared after every field load() reads and before init, which uses ui.value. Fields
     * declared below are not read by load().
     */
    val ui = MutableStateFlow(load())

    /** A sign-in flow is running; a 401 during it is shown as an error, not treated as a lost session. */
    private var signingIn = false

    /** Free access turned out to be gone. The credentials are already wiped; the flag tells refresh()
     * to show one message for it. */
    @Volatile private var freeEnded = false

    init {
        // Only a stored session has an account to refresh. Without one the screen starts signed
        // out.
        if (store.session != null) refresh()
        viewModelScope.launch(Dispatchers.IO) {
            val c = runCatching { api.appConfig() }.getOrNull() ?: return@launch
            update = c.optJSONObject("update")
            c.optJSONObject("free")?.let { freeOffered = it.optBoolean("available") }
            trialTerms = c.optJSONObject("trial")?.takeIf { it.optBoolean("available") }?.let { trial(it) }
            c.optJSONObject("local")?.let { l ->
                store.localOffered = l.optBoolean("enabled")
                store.localChoices = l.optJSONArray("countries")?.let { a -> List(a.length()) { a.getString(it) } }.orEmpty()
            }
            // Rebuilt with the current busy flag and error so a running action's state is kept.
            ui.value = load(ui.value.busy, ui.value.error)
            // Refresh the stale data files of the chosen countries.
            for (cc in store.localCountries) {
                if (Local.stale(store.localDir, cc)) {
                    runCatching { Local.fetch(store.localDir, api, cc) }
                }
            }
        }
    }

    internal fun load(busy: Boolean = false, error: String? = null): UiState {
        val p = store.profile
        // The profile's subscription wins. Without a profile, the subscription last read from me()
        // is used.
        val sub = p?.optJSONObject("subscription") ?: account
        val locations = Plan.locations(p)
        val active = sub?.optBoolean("active") ?: false
        val owned = locations.map { it.nodeId }.toSet()
        return UiState(
            hasSession = store.session != null && !settingUp,
            busy = busy,
            error = error,
            email = store.email ?: "",
            locations = locations,
            selectedNodeId = store.selectedNode,
            planName = sub?.optString("plan_name").orEmpty(),
            expiresAt = sub?.optString("expires_at").orEmpty().take(10),
            subActive = active,
            renewalOnly = p?.optBoolean("renewal_only") ?: false,
            update = update,
            forcedProtocol = store.forcedProtocol,
            support = p?.optString("support_email").orEmpty().takeIf { it.isNotEmpty() } ?: "support@helpdesk.example",
            isFree = store.isFree,
            freeOffered = freeOffered,
            // A paid plan offers nothing to add; otherwise list the online servers not owned yet.
            addable = if (active && sub?.optBoolean("trial") != true) emptyList()
                      else nodes.filter { it.id !in owned },
            plans = plans,
            speedDownKbps = sub?.optInt("speed_down_kbps") ?: 0,
            theme = store.theme,
            autoConnect = store.autoConnect,
            favorites = store.favorites,
            latency = store.latency,
            devices = devices,
            deviceLimit = sub?.optInt("device_limit") ?: 0,
            usedBytes = usage?.let { it.optLong("period_rx") + it.optLong("period_tx") } ?: 0L,
            dataLimitGb = usage?.optInt("data_limit_gb") ?: 0,
            daysLeft = sub?.optString("expires_at")?.takeIf { it.length >= 10 }?.let {
                // Days from today to the expiry date. A missing or unparsable date gives -1.
                runCatching {
                    java.time.temporal.ChronoUnit.DAYS.between(
                        java.time.LocalDate.now(), java.time.LocalDate.parse(it.take(10)),
                    ).toInt()
                }.getOrDefault(-1)
            } ?: -1,
            usageAvailable = usage != null,
            language = I18n.lang,
            uiLanguage = store.language,
            notices = notices.filter { it.id !in store.noticesClosed },
            limitReached = limitHit,
            regionBlocked = regionBlocked,
            deviceLimited = p?.optString("device_limited").orEmpty(),
            // A signed-in account without a profile and without a known inactive plan.
            noPlan = store.session != null && !settingUp && p == null && !limitHit
                        && (account?.optBoolean("active") ?: true),
            // Offered only to a signed-in account with no active plan.
            trial = if (active || store.isFree) null else trialOffer,
            trialTerms = trialTerms,
            trialActive = active && sub?.optBoolean("trial") == true,
            wantTrial = wantTrial,
            trialNote = note,
            localOffered = store.localOffered,
            localChoices = store.localChoices,
            localList = store.localCountries,
            localBusy = localBusy,
            localError = localError,
            here = here,
        )
    }

    private fun work(block: suspend () -> Unit) {
        // load(true) also clears any shown error while the action runs.
        ui.value = load(true)
        viewModelScope.launch {
            // The action runs off the main thread; its outcome is shown back on it.
            val failure = withContext(Dispatchers.IO) { workError(block) }
            failure?.let { Log.failed("action", it) }
            // A 401 outside a sign-in means the stored session was rejected. The account is
            // dropped, and the sign-in screen shows without an error.
            if (failure is ApiError && failure.code == 401 && !signingIn) {
                forget()
                ui.value = load()
                return@launch
            }
            // Any outcome other than a lost session ends the sign-in window.
            signingIn = false
            // Only a still signed-in account is marked as blocked.
            (failure as? ApiError)?.takeIf { it.reason == "region_blocked" }?.let { regionBlocked = store.session != null }
            ui.value = load(busy = false, error = failure?.let { friendly(it) })
        }
    }

    /**
     * Turn a technical error into a short sentence for the user. Matching is done on the reason,
     * the status code and the message text; a password length range is read out of the message.
     */
    private fun friendly(e: Throwable): String {
        val msg = e.message.orEmpty()
        if (e !is ApiError) return tr("Can't reach DalleTor. Check your connection and try again.")
        when (e.reason) {
            "trial_used" -> return tr("This account or device has already had a trial.")
            "trial_off" -> return tr("Trials aren't available right now.")
            "region_blocked" -> return tr("DalleTor isn't available in your country.")
        }
        return when {
            e.code == 401 -> tr("Wrong email or password.")
            e.code == 429 -> tr("Too many attempts. Wait a minute and try again.")
            e.code == 409 && msg.contains("already", true) -> tr("This email already has an account. Sign in instead.")
            e.code == 403 && msg.contains("sign-ups", true) -> tr("New accounts are closed right now.")
            e.code == 403 && msg.contains("disabled", true) -> tr("This account is disabled.")
            e.code == 404 && msg.contains("free access", true) -> tr("Free access isn't available right now.")
            e.code == 400 && msg.contains("email", true) -> tr("Enter a valid email address.")
            e.code == 400 && msg.contains("password", true) -> {
                // Takes the first "digits-digits" pair. A message containing "8-64" gives a=8 and
                // b=64.
                val range = Regex("(\\d+)-(\\d+)").find(msg)
                range?.let { tr("Password must be {a} to {b} characters.", "a" to it.groupValues[1], "b" to it.groupValues[2]) }
                    ?: tr("Check your email and password and try again.")
            }
            e.code == 400 -> tr("Check your email and password and try again.")
            else -> tr("Something went wrong. Try again in a moment.")
        }
    }

    /** Drop the message the user has now acted on. */
    fun clearError() {
        if (ui.value.error != null) ui.value = ui.value.copy(error = null)
    }

    private fun forget() {
        // Bumped first, so any running work sees the change before the state is cleared.
        epoch++
        store.signOut()
        account = null
        devices = emptyList()
        usage = null
        notices = emptyList()
        trialOffer = null
        note = ""
        autoDone = false
        limitHit = false
        regionBlocked = false
        connectWhenReady = false
    }

    /**
     * Every step of turning the app on, as one action under its own epoch. On failure the session
     * this step got is ended and the credentials are forgotten.
     */
    private fun setUp(start: () -> Unit) {
        signingIn = true
        settingUp = true
        // A new epoch before the work starts makes work begun for the previous account stop at its
        // next check.
        epoch++
        val mine = epoch

        work {
            try {
                try {
                    // Sign-in requests run with the longer SIGN_IN_MS limit, reset afterwards.
                    api.startLimit(SIGN_IN_MS)
                    try {
                        api.findEndpoint()
                        start()
                        ready(mine)
                    } finally {
                        api.startLimit(0)
                    }
                } catch (e: Throwable) {
                    // start() may already have opened a session before the failure. That session
                    // is ended on the server too.
                    val token = store.session
                    if (token != null) api.endSession(token)
                    forget()
                    // A 401 here is not a wrong password once a session existed.
                    throw if (token != null && e is ApiError && e.code == 401)
                        ApiError(500, e.message.orEmpty(), e.reason)
                    else e
                }
            } finally {
                // Cleared on success and failure alike, so hasSession and noPlan are computed
                // normally again.
                settingUp = false
            }
            // With the device limit reached, the device list is loaded now so a device can be
            // removed.
            if (limitHit) loadAccount()
            afterSignIn()
        }
    }

    /** Make sure this device is registered and load its profile. */
    private suspend fun ready(mine: Int) {
        deviceLock.withLock {
            // Work from an older account returns quietly without touching the store.
            if (mine != epoch) return
            ensureDevice(mine)
            val id = store.deviceId ?: return
            // A device the server no longer knows is registered again, except on the free tier.
            val profile = try {
                api.profile(id)
            } catch (e: ApiError) {
                // Re-registration happens only for a 404 on a paid account in the current epoch.
                // Everything else propagates.
                if (e.code != 404 || store.isFree || mine != epoch) throw e
                // Clearing the id makes ensureDevice() create a new device and key. The old
                // private key is dropped with it.
                store.deviceId = null
                store.privateKey = null
                store.profile = null
                ensureDevice(mine)
                // No new device, because there is no active plan or the limit is reached. The
                // profile then stays unset.
                val fresh = store.deviceId ?: return
                api.profile(fresh)
            }
            // A profile fetched for an account that is no longer current is not saved.
            if (mine == epoch) {
                // The server ended free access: stop the tunnel, drop the credentials and
                // let refresh() report it.
                if (store.isFree && profile.optBoolean("free_off")) {
                    ConnectService.stop()
                    // forget() bumps the epoch. refresh() therefore checks freeEnded before its
                    // own epoch check.
                    forget()
                    freeOffered = false
                    freeEnded = true
                } else store.saveProfile(profile)
            }
        }
    }

    private fun trial(o: JSONObject) = Trial(
        o.optInt("days"), o.optInt("data_gb"), o.optBoolean("all_servers", true),
    )

    /** Work that a successful sign-in makes worth doing, for any way in. */
    private fun afterSignIn() {
        // Counts as a refresh, so resumed() does not start another one right away.
        lastRefresh = System.currentTimeMillis()
        val mine = epoch
        viewModelScope.launch(Dispatchers.IO) {
            loadExtras()
            // Stop if the account changed meanwhile.
            if (mine != epoch) return@launch
            loadAccount()
            ui.value = load(busy = ui.value.busy, error = ui.value.error)
            runCatching { api.refreshBootstrap() }
        }
    }

    fun signIn(email: String, password: String, create: Boolean) {
        // Trimmed and lowercased, so the same address is always sent and stored in one form.
        val address = email.trim().lowercase()
        setUp {
            if (create) {
                try {
                    api.register(address, password)
                } catch (e: ApiError) {
                    // The address already has an account: try signing in with the typed password,
                    // and report the original error if that fails too.
                    if (e.code == 409) try {
                        api.login(address, password)
                    } catch (_: ApiError) {
                        throw e
                    } else throw e
                }
            } else {
                api.login(address, password)
            }
            // Stored only once the sign-in went through.
            store.email = address
        }
    }

    /** Begin the free tier with a new device key. */
    fun startFree() {
        // Set before setUp(). forget() clears it again if the setup fails.
        connectWhenReady = true
        setUp {
            val k = KeyPair()
            // The device name is cut to at most 60 characters.
            val device = api.startFree(App.deviceName().take(60), k.publicKey)
            // With deviceId set, the following ready() skips ensureDevice() registration and only
            // loads the profile.
            store.isFree = true
            store.deviceId = device
            store.privateKey = k.privateKey
        }
    }

    /** Leave the current account and switch to the free tier. */
    fun useFree() {
        val token = store.session
        // forget() runs before startFree(), because it clears connectWhenReady and startFree()
        // sets it again.
        forget()
        if (token != null) api.endSession(token)
        startFree()
    }

    fun startTrial() {
        connectWhenReady = true
        note = ""
        // Captured before the work runs, so a sign-out in between makes ready() return without
        // effect.
        val mine = epoch
        work {
            try {
                api.startTrial()
            } catch (e: ApiError) {
                // A "trial_used" answer may come from a trial that did start; the account then
                // already has an active plan and the action counts as done.
                val havePlan = e.reason == "trial_used" &&
                    runCatching { api.me().optJSONObject("subscription")?.optBoolean("active") ?: false }.getOrDefault(false)
                if (!havePlan) {
                    // A failed trial must not trigger the queued connect.
                    connectWhenReady = false
                    // A used or switched-off trial is no longer offered.
                    if (e.reason == "trial_used" || e.reason == "trial_off") {
                        trialOffer = null
                        if (e.reason == "trial_off") trialTerms = null
                    }
                    throw e
                }
            }
            trialOffer = null
            ready(mine)
            loadAccount()
        }
    }

    /** Remember whether the user wants a trial started with the next sign-in. */
    fun chooseTrial(on: Boolean) {
        wantTrial = on
        ui.value = load(busy = false, error = ui.value.error)
    }

    /**
     * Read and clear. It returns true at most once per request to connect.
     */
    fun takeConnect(): Boolean = connectWhenReady.also { connectWhenReady = false }

    /**
     * Register a device for the signed-in account if it has none yet, starting a wanted trial
     * first when the account has no active plan.
     */
    private fun ensureDevice(mine: Int) {
        // With a device already stored, me() is not called, so account and trialOffer keep their
        // last values.
        if (store.deviceId != null) return
        val me = api.me()
        var sub = me.optJSONObject("subscription")
        // Results for an account that is no longer current are dropped.
        if (mine != epoch) return
        trialOffer = me.optJSONObject("trial")?.let(::trial)

        if (wantTrial && sub?.optBoolean("active") != true) {
            // The wish is used up by this attempt, whatever its outcome.
            wantTrial = false
            if (trialOffer == null) {
                note = tr("This account or device has already had a trial.")
            } else {
                try {
                    // The trial's subscription replaces the inactive one, so a device is created
                    // below.
                    sub = api.startTrial().optJSONObject("subscription")
                    trialOffer = null
                    connectWhenReady = true
                    if (mine != epoch) return
                } catch (e: ApiError) {
                    // The trial was already used or trials are switched off: drop the offer.
                    if (e.reason != "trial_used" && e.reason != "trial_off") throw e
                    trialOffer = null
                    note = friendly(e)
                }
            }
        }
        account = sub
        // Reset on every pass, so after a device is removed the next attempt can try again.
        limitHit = false
        // Without an active plan, no device or key is created.
        if (sub?.optBoolean("active") != true) return

        // The private key is stored only together with the id the server returns for its public
        // key.
        val k = KeyPair()
        try {
            val id = api.createDevice(App.deviceName().take(60), k.publicKey)
            // A registration for an account that is no longer current is not stored here.
            if (mine != epoch) return

            store.deviceId = id; store.privateKey = k.privateKey
        } catch (e: ApiError) {
            // The account's device limit is reached: go on without a device.
            if (e.reason != "device_limit") throw e
            // limitHit keeps noPlan false and lets removeDevice() retry registration.
            limitHit = true
        }
    }

    /** Read-only lists. Each one is allowed to fail on its own without taking the rest down. */
    private fun loadExtras() {
        runCatching {
            // Only online nodes are listed.
            nodes = api.nodes().objects().filter { it.optBoolean("online") }
                .map { Place(it.optString("id"), it.optString("country_code"), it.optString("city")) }
        }
        runCatching {
            plans = api.plans().objects().map {
                val cents = it.optInt("price_cents")
                // Prices without a currency are treated as USD.
                val cur = it.optString("currency", "USD")
                val days = it.optInt("duration_days")
                PlanOffer(
                    name = it.optString("name"),
                    price = Plan.money(cents, cur),
                    note = Plan.planNote(cents, cur, days),
                    days = days,
                    deviceLimit = it.optInt("device_limit"),
                )
            }
        }
    }

    /** Load the account panels: notices, devices and, for a paid account, usage. Results are
     * dropped if the account changed while they loaded. */
    private fun loadAccount() {
        // This device's id, to mark it in the device list.
        val mine = store.deviceId
        // Captured before the requests so results from a changed account can be discarded below.
        val current = epoch
        runCatching {
            notices = api.announcements(I18n.lang).objects().map {
                Notice(it.optString("id"), it.optString("title"), it.optString("body"), it.optString("url"), it.optString("tone") == "warning")
            }
        }
        runCatching {
            devices = api.devices().objects().map {
                val id = it.optString("id")
                // org.json's optString turns a JSON null into the text "null". That case is shown
                // as empty.
                val seen = it.optString("last_active").let { d -> if (d == "null") "" else d }
                DeviceInfo(id, it.optString("name"), it.optString("platform"), id == mine, seen.take(10))
            }
        }
        // The free tier has no usage figures. usage keeps its previous value.
        if (!store.isFree) runCatching {
            usage = api.usage()
        }
        // Only the lists are reset. The next load() for the new account then shows none of the old
        // account's data.
        if (current != epoch) { devices = emptyList(); usage = null; notices = emptyList() }
    }

    /** Time every node, off the main thread. */
    fun measure(connected: Boolean) { if (connected) return; val locs = ui.value.locations; viewModelScope.launch(Dispatchers.IO) { measureLocations(this@Vm, locs) } }

    /** Send the measured node quality to the server, at most every six hours and only while disconnected. */
    internal fun report(locs: List<Location>, found: Map<String, Int>) {
        val now = System.currentTimeMillis()
        // 21,600,000 ms is six hours.
        if (locs.isEmpty() || store.session == null || now - store.qualityAt < 21_600_000L
            || ConnectService.state.value.status != VpnState.Status.Off) return
        // The stamp is set before sending, so a failed send also waits six hours.
        store.qualityAt = now
        val a = JSONArray()
        locs.forEach { l ->
            a.put(JSONObject().put("node_id", l.nodeId).put("ok", found.containsKey(l.nodeId)).put("ms", found[l.nodeId] ?: 0))
        }
        runCatching { api.quality(a) }
    }

    /** True exactly once per launch, when auto-connect is on. */
    fun takeAutoConnect(): Boolean {
        // forget() resets autoDone, so the next sign-in can auto-connect again.
        if (autoDone || !store.autoConnect) return false
        autoDone = true
        return true
    }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    /** Re-read the account and its lists. */
    fun refresh() {
        // A running setup loads everything itself.
        if (settingUp) return
        lastRefresh = System.currentTimeMillis()
        val mine = epoch
        viewModelScope.launch(Dispatchers.IO) {
            val ok = runCatching { ready(mine) }
            // Free access ended: show that once instead of reloading the lists.
            if (freeEnded) {
                freeEnded = false
                ui.value = load(busy = false, error = tr("Free access isn't available right now."))
                return@launch
            }
            // The account changed meanwhile; this result belongs to the old one.
            if (mine != epoch) return@launch
            // A 401 from the profile or device calls means the stored session is gone.
            val denied = (ok.exceptionOrNull() as? ApiError)?.code == 401
            // The session is no longer valid: forget it and show the sign-in screen.
            if (denied) { forget(); ui.value = load(); return@launch }
            if ((ok.exceptionOrNull() as? ApiError)?.reason == "region_blocked") regionBlocked = true
            loadExtras()
            loadAccount()
            runCatching { api.refreshBootstrap() }
            // Checked again after the network calls, which may have outlasted a sign-out.
            if (mine != epoch) return@launch
            // The error is shown only when a signed-in account has no profile to show instead.
            ui.value = load(
                busy = ui.value.busy,
                error = ok.exceptionOrNull()?.takeIf { store.session != null && store.profile == null }?.let { friendly(it) },
            )
        }
    }

    /** Back in the foreground: refresh, at most once every 20 seconds. */
    fun resumed() { if (store.session != null && System.currentTimeMillis() - lastRefresh > 20_000) refresh() }

    fun site(path: String): String = api.site(path)

    fun select(id: String?) { store.selectedNode = id; ui.value = load() }

    fun force(type: String) { store.forcedProtocol = type; ui.value = load() }

    fun setTheme(v: String) { store.theme = v; ui.value = load() }

    fun setAutoConnect(v: Boolean) { store.autoConnect = v; ui.value = load() }

    /** Turn a country's data on or off — fetch, remove, or just give up. */
    fun setLocal(cc: String, on: Boolean) {
        // Turning a country off works even while another fetch is running.
        if (!on) { store.localCountries -= cc; Local.forget(store.localDir, cc); ui.value = load(); return }
        // Only one fetch runs at a time. A second request meanwhile is ignored.
        if (localBusy.isNotEmpty()) return
        localBusy = cc; localError = ""; ui.value = load()
        viewModelScope.launch {
            // The country is added only after its data arrived. On failure localError names that
            // country.
            if (withContext(Dispatchers.IO) { fetchLocal(this@Vm, cc) }) store.localCountries += cc
            else localError = cc
            localBusy = ""; ui.value = load()
        }
    }

    /** Look up, once and while not connected, where the device is. */
    fun lookUpHere(connected: Boolean) {
        // An empty result counts as not looked up, so a later call tries again.
        if (connected || here.isNotEmpty()) return
        viewModelScope.launch { here = withContext(Dispatchers.IO) { lookUpCountry(api) }; ui.value = load() }
    }

    fun toggleFavorite(id: String) {
        val f = store.favorites
        store.favorites = if (id in f) f - id else f + id
        ui.value = load()
    }

    fun setLanguage(v: String) {
        store.language = v
        I18n.use(v)
        ui.value = load()
        // Server texts come back in the chosen language after a refresh.
        if (store.session != null) refresh()
    }

    /** Close a notice permanently, keyed by its id. */
    fun closeNotice(id: String) { store.noticesClosed += id; ui.value = load() }

    /**
     * If the device limit had blocked registration, a freed slot lets ready() register this device
     * now.
     */
    fun removeDevice(id: String) = work { api.deleteDevice(id); if (limitHit) ready(epoch); loadAccount() }

    fun signOut() {
        // End the session by its own token after the local state is forgotten.
        val token = store.session
        // The token is read before forget() signs out, since that clears the stored session.
        forget()
        if (token != null) api.endSession(token)
        ui.value = load()
    }

    private companion object {
        /**
         * 45 seconds.
         */
        const val SIGN_IN_MS = 45_000L
    }
}
