/*
 * Holds a trial's day count and gb figure as whole numbers.
 */
package com.dalletor.app.ui

/**
 * allServers is true unless a caller passes false.
 */
data class Trial(val days: Int, val gb: Int, val allServers: Boolean = true)
