package com.dalletor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.dalletor.app.App
import com.dalletor.app.core.I18n
import com.dalletor.app.core.tr
import com.dalletor.app.vpn.ConnectService
import com.dalletor.app.vpn.VpnState.Status
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.Locale

fun main() {
    App.start()
    val vm = Vm()
    application {
        Window(
            onCloseRequest = ::exitApplication, title = "DalleTor", icon = painterResource("drawable/logo.xml"),
            state = rememberWindowState(width = 460.dp, height = 820.dp),
        ) {
            // Window focus is this desktop's foreground.
            DisposableEffect(window) {
                val focus = object : WindowAdapter() {
                    override fun windowGainedFocus(e: WindowEvent) = vm.resumed()
                }
                window.addWindowFocusListener(focus)
                onDispose { window.removeWindowFocusListener(focus) }
            }
            Root(vm)
        }
    }
}

@Composable
fun Root(vm: Vm) {
    val ui by vm.ui.collectAsState()
    val palette = when (ui.theme) {
        "dark" -> DarkColors
        "light" -> LightColors
        else -> if (isSystemInDarkTheme()) DarkColors else LightColors
    }
    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalLayoutDirection provides if (I18n.rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
    ) {
        Box(Modifier.fillMaxSize().background(t.bg)) {
            if (ui.hasSession) Home(vm, ui) else SignIn(vm, ui)
        }
    }
}

@Composable
private fun SignIn(vm: Vm, ui: UiState) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var create by remember { mutableStateOf(false) }
    Page(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxWidth().padding(top = 24.dp), contentAlignment = Alignment.Center) { Logo(72.dp) }
        Heading(tr(if (create) "Create your account" else "Sign in to DalleTor"))
        Field(email, tr("Email")) { email = it; vm.clearError() }
        Field(password, tr("Password"), secret = true) { password = it; vm.clearError() }
        if (create) ui.trialTerms?.let { terms ->
            Panel {
                SettingRow(Icons.Outlined.CardGiftcard, tr("Start the free trial"), trialTerms(terms)) {
                    Toggle(ui.wantTrial) { vm.chooseTrial(it) }
                }
            }
        }
        ui.error?.let { Label(it, 14.sp, color = t.bad) }
        if (ui.trialNote.isNotEmpty()) Label(ui.trialNote, 14.sp, color = t.muted)
        Primary(tr(if (create) "Create account" else "Sign in"), busy = ui.busy) { vm.signIn(email, password, create) }
        Quiet(tr(if (create) "I already have an account" else "Create an account")) { create = !create; vm.clearError() }
        if (ui.freeOffered) Outline(tr("Use for free")) { vm.startFree() }
    }
}

@Composable
private fun Home(vm: Vm, ui: UiState) {
    var tab by remember { mutableStateOf(Tab.Connect) }
    val status = ConnectService.state.collectAsState().value.status
    // The connect a finished setup asks for, whatever tunnel is up, and the one auto-connect asks
    // for at launch, unless a tunnel was adopted.
    LaunchedEffect(ui.busy, ui.locations.isEmpty()) {
        if (ui.busy || ui.locations.isEmpty()) return@LaunchedEffect
        val setup = vm.takeConnect()
        if (vm.takeAutoConnect() && status != Status.Connected || setup) ConnectService.start()
    }
    Column(Modifier.fillMaxSize()) {
        Page(Modifier.weight(1f)) {
            when {
                ui.noPlan -> Banner(tr("Your account is still being set up. This takes a moment."))
                ui.limitReached -> Banner(tr("This account has reached its device limit. Remove a device in Account to use this one."))
            }
            if (ui.regionBlocked) Banner(tr("DalleTor isn't available in your country."))
            if (ui.deviceLimited.isNotEmpty()) Banner(ui.deviceLimited)
            ui.error?.let { Banner(it, t.bad) { vm.clearError() } }
            when (tab) {
                Tab.Connect -> ConnectTab(vm, ui)
                Tab.Locations -> LocationsTab(vm, ui) { tab = Tab.Connect }
                Tab.Settings -> SettingsTab(vm, ui)
                Tab.Account -> AccountTab(vm, ui)
            }
        }
        Rule()
        Row(Modifier.fillMaxWidth().background(t.raised)) {
            Tab.entries.forEach { item ->
                val color = if (item == tab) t.accent else t.muted
                Column(
                    Modifier.weight(1f).clickable { tab = item }.padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Icon(item.icon, null, Modifier.size(24.dp), tint = color)
                    Label(tr(item.title), 12.sp, FontWeight.SemiBold, color)
                }
            }
        }
    }
}

/** A scrolling column with the screens' margins and spacing. */
@Composable
fun Page(modifier: Modifier, content: @Composable ColumnScope.() -> Unit) = Column(
    modifier.verticalScroll(rememberScrollState()).padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp), content = content,
)

/** A message card; with [close] it can be put away. */
@Composable
fun Banner(text: String, border: Color = t.accent, close: (() -> Unit)? = null) = Panel(border = border) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Label(text, 14.sp, modifier = Modifier.weight(1f))
        close?.let { Icon(Icons.Outlined.Close, tr("Close"), Modifier.size(20.dp).clickable(onClick = it), tint = t.muted) }
    }
}

@Composable
private fun Field(value: String, hint: String, secret: Boolean = false, change: (String) -> Unit) = Panel {
    Box(Modifier.padding(horizontal = 16.dp, vertical = 16.dp)) {
        if (value.isEmpty()) Label(hint, 15.sp, color = t.faint)
        BasicTextField(
            value, change, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = TextStyle(color = t.text, fontSize = 15.sp, fontFamily = Inter),
            cursorBrush = SolidColor(t.accent),
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        )
    }
}

/** One row of a pick-one list: its name, and a check when it is the current choice. */
@Composable
fun Choice(name: String, chosen: Boolean, leading: @Composable () -> Unit = {}, pick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = pick).padding(horizontal = 14.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
) {
    leading()
    Label(name, 15.sp, FontWeight.SemiBold, modifier = Modifier.weight(1f))
    if (chosen) Icon(Icons.Outlined.Check, tr("Chosen"), tint = t.accent)
}

fun trialTerms(terms: Trial) = tr("{days} days, {gb} GB", "days" to terms.days, "gb" to terms.gb) + ", " +
    tr(if (terms.allServers) "every location" else "some locations")

/** A country's name in the interface language. */
fun countryName(cc: String): String = Locale("", cc).getDisplayCountry(I18n.locale).ifEmpty { cc }
