package com.dalletor.app.ui

/**
 * Price and note are plain strings; only days and deviceLimit are numeric.
 */
data class PlanOffer(val name: String, val price: String, val note: String, val days: Int, val deviceLimit: Int)
