package com.dalletor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lan
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalletor.app.core.I18n
import com.dalletor.app.core.tr
import com.dalletor.app.vpn.ConnectService
import com.dalletor.app.vpn.VpnState.Status

@Composable
fun SettingsTab(vm: Vm, ui: UiState) {
    var sub by remember { mutableStateOf(Sub.None) }
    val themes = listOf("system" to tr("System"), "dark" to tr("Dark"), "light" to tr("Light"))
    val languages = listOf("" to tr("System")) + I18n.languages
    if (sub != Sub.None) Quiet("‹ " + tr("Settings")) { sub = Sub.None }
    when (sub) {
        Sub.None -> {
            Heading(tr("Settings"))
            Panel {
                SettingRow(Icons.Outlined.SwapHoriz, tr("Protocol"), ui.forcedProtocol.ifEmpty { tr("Automatic") }, { sub = Sub.Protocol })
                if (ui.localOffered) {
                    Rule()
                    SettingRow(Icons.Outlined.Lan, tr("Local network"), ui.localList.joinToString { countryName(it) }.ifEmpty { tr("Off") }, { sub = Sub.Local })
                }
                Rule()
                SettingRow(Icons.Outlined.Palette, tr("Theme"), themes.first { it.first == ui.theme }.second, { sub = Sub.Theme })
                Rule()
                SettingRow(Icons.Outlined.Language, tr("Language"), languages.first { it.first == ui.uiLanguage }.second, { sub = Sub.Language })
                Rule()
                SettingRow(Icons.Outlined.PlayArrow, tr("Connect at launch")) { Toggle(ui.autoConnect) { vm.setAutoConnect(it) } }
            }
        }
        Sub.Protocol -> {
            Heading(tr("Protocol"))
            val types = ui.locations.flatMap { l -> l.entries.map { it.type } }.distinct()
            Panel {
                Choice(tr("Automatic"), ui.forcedProtocol.isEmpty()) { vm.force("") }
                types.forEach { type -> Rule(); Choice(type, type == ui.forcedProtocol) { vm.force(type) } }
            }
        }
        Sub.Local -> LocalPage(vm, ui)
        Sub.Theme -> {
            Heading(tr("Theme"))
            Panel { themes.forEach { (value, name) -> Choice(name, value == ui.theme) { vm.setTheme(value) } } }
        }
        Sub.Language -> {
            Heading(tr("Language"))
            Panel { languages.forEach { (code, name) -> Choice(name, code == ui.uiLanguage) { vm.setLanguage(code) } } }
        }
    }
}

@Composable
private fun LocalPage(vm: Vm, ui: UiState) {
    val connected = ConnectService.state.collectAsState().value.status == Status.Connected
    LaunchedEffect(Unit) { vm.lookUpHere(connected) }
    Heading(tr("Local network"))
    Label(tr("Addresses in the countries you turn on reach the internet directly, outside the VPN."), 14.sp, color = t.muted)
    if (ui.here.isNotEmpty()) Label(tr("You seem to be in {country}.", "country" to countryName(ui.here)), 14.sp, FontWeight.SemiBold)
    Panel {
        ui.localChoices.forEachIndexed { i, cc ->
            if (i > 0) Rule()
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                FlagTile(cc)
                Label(countryName(cc), 15.sp, FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (ui.localBusy == cc) CircularProgressIndicator(Modifier.size(22.dp), color = t.accent, strokeWidth = 2.dp)
                else Toggle(cc in ui.localList) { vm.setLocal(cc, it) }
            }
        }
    }
    if (ui.localError.isNotEmpty()) Label(tr("Couldn't download the list for {country}.", "country" to countryName(ui.localError)), 14.sp, color = t.bad)
}
