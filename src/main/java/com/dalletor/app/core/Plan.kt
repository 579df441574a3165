package com.dalletor.app.core

import java.text.NumberFormat
import java.util.Currency
import org.json.JSONArray
import org.json.JSONObject

/** The rules that turn the account profile into places to connect to, and prices into words. */
object Plan {

    /** The profile's locations with their entries; empty without a profile. */
    fun locations(profile: JSONObject?): List<Location> = parse(profile?.optJSONArray("locations"))

    private fun parse(a: JSONArray?): List<Location> = List(a?.length() ?: 0) { i ->
        val o = a!!.getJSONObject(i)
        val e = o.optJSONArray("entries") ?: JSONArray()
        Location(
            o.optString("node_id"), o.optString("name"), o.optString("country_code"), o.optString("city"),
            o.optBoolean("online", true), o.optInt("load"),
            List(e.length()) { j ->
                val x = e.getJSONObject(j)
                Entry(x.optString("type"), x.optString("engine"), x.optString("host"), x.optInt("port"), x.toString())
            },
        )
    }

    /** The online location with the lowest measured latency; unmeasured ones after, by load. */
    fun best(locations: List<Location>, latency: Map<String, Int>): Location? =
        locations.filter { it.online }.minWithOrNull(compareBy({ latency[it.nodeId] ?: Int.MAX_VALUE }, { it.load }))

    /** The signed bootstrap's emergency locations that the profile does not already hold. */
    fun emergency(bootstrap: JSONObject?, profile: JSONObject?): List<Location> {
        val own = locations(profile).map { it.nodeId }.toSet()
        return parse(bootstrap?.optJSONArray("emergency")).filter { it.nodeId !in own }
    }

    /**
     * The entries to try, in order: only the [forced] type when one is forced; otherwise the
     * [remembered] type first, then the rest in the server's order.
     */
    fun order(entries: List<Entry>, remembered: String?, forced: String): List<Entry> =
        if (forced.isNotEmpty()) entries.filter { it.type == forced }
        else entries.sortedBy { it.type != remembered }

    /** The helper's `up` request for [entry], with the local ranges that are to skip the tunnel. */
    fun helperRequest(privateKey: String, entry: Entry, ranges: Local.Ranges?): JSONObject =
        JSONObject().put("cmd", "up").put("type", entry.type).put("engine", entry.engine)
            .put("host", entry.host).put("port", entry.port).put("private_key", privateKey)
            .put("config", JSONObject(entry.config)).put("local", ranges?.json())

    /** Host and port to time a TCP connect to: the first entry of an online location. */
    fun probeTarget(location: Location): Pair<String, Int>? =
        location.entries.firstOrNull()?.takeIf { location.online }?.let { it.host to it.port }

    fun money(cents: Int, currency: String): String = runCatching {
        NumberFormat.getCurrencyInstance(I18n.locale).apply { this.currency = Currency.getInstance(currency) }.format(cents / 100.0)
    }.getOrDefault("%s %.2f".format(currency, cents / 100.0))

    /** What a plan longer than a month comes to per month; empty otherwise. */
    fun planNote(cents: Int, currency: String, days: Int): String =
        if (days > 31) tr("{price} a month", "price" to money((cents * 30L / days).toInt(), currency)) else ""
}
