/*
 * Defines the app's four tabs, each pairing a fixed English title with an outlined Material icon.
 */
package com.dalletor.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.PowerSettingsNew
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order fixes each entry's ordinal and the order entries are listed in, and the titles
 * are literal strings, so a locale change leaves them as they are.
 */
enum class Tab(val title: String, val icon: ImageVector) { Connect("Connect", Icons.Outlined.PowerSettingsNew), Locations("Locations", Icons.Outlined.Public), Settings("Settings", Icons.Outlined.Settings), Account("Account", Icons.Outlined.AccountCircle) }
