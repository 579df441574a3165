package com.dalletor.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Email
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalletor.app.App
import com.dalletor.app.core.tr
import com.dalletor.app.vpn.ConnectService

@Composable
fun AccountTab(vm: Vm, ui: UiState) {
    Heading(tr("Account"))
    Panel {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Label(ui.email.ifEmpty { tr("No email: free access on this device") }, 14.sp, color = t.muted)
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Label(ui.planName.ifEmpty { tr("No plan") }, 20.sp, FontWeight.Bold)
                if (ui.trialActive) Pill(tr("Trial"), t.soft, t.link)
                if (ui.isFree) Pill(tr("Free"), t.soft, t.link)
                if (!ui.subActive && !ui.isFree) Pill(tr("Inactive"), t.bad, t.onAccent)
            }
            if (ui.expiresAt.isNotEmpty()) Label(tr("Until {date}", "date" to ui.expiresAt) +
                (if (ui.daysLeft >= 0) " · " + tr("{n} days left", "n" to ui.daysLeft) else ""), 14.sp)
            if (ui.isFree && ui.speedDownKbps > 0) Label(tr("Speed limited to {speed}", "speed" to rate(ui.speedDownKbps * 125f)), 14.sp)
            if (ui.renewalOnly) Label(tr("This plan can be renewed, not changed."), 14.sp, color = t.muted)
        }
    }
    if (ui.usageAvailable) {
        Section(tr("Usage, last 30 days"))
        Panel {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val limit = ui.dataLimitGb.toLong() shl 30
                Label(if (limit > 0) tr("{used} of {limit} used", "used" to bytes(ui.usedBytes), "limit" to bytes(limit))
                      else tr("{used} used", "used" to bytes(ui.usedBytes)), 14.sp)
                if (limit > 0) Meter(ui.usedBytes.toFloat() / limit)
            }
        }
    }
    Section(tr("Devices") + " · " + tr("{n} of {max}", "n" to ui.devices.size, "max" to ui.deviceLimit))
    Panel {
        ui.devices.forEachIndexed { i, d ->
            if (i > 0) Rule()
            val name = if (d.current) d.name + " · " + tr("this device") else d.name
            SettingRow(Icons.Outlined.Computer, name, listOf(d.platform, d.lastActive).filter { it.isNotEmpty() }.joinToString(" · ")) {
                if (!d.current) Label(tr("Remove"), 14.sp, FontWeight.SemiBold, t.bad, Modifier.clickable { vm.removeDevice(d.id) })
            }
        }
    }
    ui.trial?.let { trial ->
        Section(tr("Free trial"))
        Panel {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Label(trialTerms(trial), 15.sp)
                Primary(tr("Start the free trial"), busy = ui.busy) { vm.startTrial() }
            }
        }
    }
    if (ui.trialNote.isNotEmpty()) Label(ui.trialNote, 14.sp, color = t.muted)
    if (ui.plans.isNotEmpty()) {
        Section(tr("Plans"))
        Panel {
            ui.plans.forEachIndexed { i, p ->
                if (i > 0) Rule()
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Label(p.name, 15.sp, FontWeight.SemiBold)
                        Label(tr("{days} days, {n} devices", "days" to p.days, "n" to p.deviceLimit) +
                            (if (p.note.isNotEmpty()) " · " + p.note else ""), 13.sp, color = t.muted)
                    }
                    Label(p.price, 16.sp, FontWeight.Bold)
                }
            }
        }
        Outline(tr("Buy on the website")) { App.openUrl(vm.site("/plans")) }
    }
    if (ui.freeOffered && !ui.isFree) Outline(tr("Use the free tier")) { vm.useFree() }
    Panel {
        SettingRow(Icons.Outlined.Email, tr("Support"), ui.support, { App.openUrl("mailto:${ui.support}") })
    }
    Quiet(tr("Sign out"), t.bad) {
        // Like the end of free access in Vm.ready(): the tunnel goes down with the credentials.
        ConnectService.stop()
        vm.signOut()
    }
}
