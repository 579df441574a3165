package com.dalletor.app.core

import java.io.File

import org.json.JSONArray
import org.json.JSONObject

// Per-country IP ranges (v4 and v6), fetched from the panel and kept on disk as
// one JSON file per country; a file is stale when missing or older than MAX_AGE_MS.
object Local {
    private const val MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

    class Ranges(val v4: List<String>, val v6: List<String>) {
        val isEmpty: Boolean get() = v4.isEmpty() && v6.isEmpty()
        fun json(): JSONObject = JSONObject().put("v4", JSONArray(v4)).put("v6", JSONArray(v6))
    }

    private fun file(dir: File, cc: String): File {
        dir.mkdirs()
        // The code is upper-cased, so "de" and "DE" share one file.
        return File(dir, "${cc.uppercase()}.json")
    }

    // Whether a country's file is missing or too old.
    fun stale(dir: File, cc: String): Boolean {
        val f = file(dir, cc)
        return !f.exists() || System.currentTimeMillis() - f.lastModified() > MAX_AGE_MS
    }

    // Fetches a country from the panel and writes it through a temp file, so a failed
    // download never leaves a half-written file.
    fun fetch(dir: File, api: Api, cc: String) {
        val obj = api.call("GET", "/api/app/local/${cc.uppercase()}", null, 30000)
        // Rejects a reply without a v4 array before writing, so the existing file stays.
        if (obj.optJSONArray("v4") == null) throw IllegalArgumentException("invalid list")
        val dst = file(dir, cc)
        val tmp = File(dst.path + ".tmp")
        tmp.writeText(obj.toString())
        // renameTo can fail when the target exists on some platforms, so the target is deleted and
        // the rename retried.
        if (!tmp.renameTo(dst)) { dst.delete(); tmp.renameTo(dst) }
    }

    fun forget(dir: File, cc: String) { file(dir, cc).delete() }

    // The ranges of every listed country that exists on disk, or null if there are none.
    fun load(dir: File, countries: Set<String>): Ranges? {
        val v4 = ArrayList<String>()
        val v6 = ArrayList<String>()
        for (cc in countries) {
            // Missing or unparsable country files are skipped rather than failing the load.
            val obj = runCatching { JSONObject(file(dir, cc).readText()) }.getOrNull() ?: continue
            obj.optJSONArray("v4")?.let { for (i in 0 until it.length()) v4.add(it.getString(i)) }
            obj.optJSONArray("v6")?.let { for (i in 0 until it.length()) v6.add(it.getString(i)) }
        }
        // Countries are merged without removing duplicate ranges.
        return Ranges(v4, v6).takeUnless { it.isEmpty }
    }
}
