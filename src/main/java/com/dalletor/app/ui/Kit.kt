/*
 * Shared Compose styling and widgets for the app: a font family, two colour palettes and a
 * composition local that every widget reads through the t getter, so providing another palette
 * restyles everything below it. Text widgets funnel into Label, which applies the font and derives
 * letter spacing and line height from the font size. Buttons, panels and rows wrap Label in
 * clipped, bordered, clickable boxes. Canvas helpers draw a progress meter, a dot-grid map with a
 * pulsing marker and a filled sparkline, and plain functions format flags, byte counts and
 * transfer rates as strings.
 */
package com.dalletor.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalletor.app.core.I18n

/**
 * Each weight is loaded from its own resource path, so a weight passed to Label picks the matching
 * file instead of a synthesized bold.
 */
val Inter = FontFamily(
    Font("font/inter_400.ttf", FontWeight.Normal),
    Font("font/inter_500.ttf", FontWeight.Medium),
    Font("font/inter_600.ttf", FontWeight.SemiBold),
    Font("font/inter_700.ttf", FontWeight.Bold),
    Font("font/inter_800.ttf", FontWeight.ExtraBold),
)

val DarkColors = Palette(
    true,
    Color(0xFF080B16), Color(0xFF0F1424),
    Color(0xFF151B2E), Color(0xFFF5F6FA),
    Color(0xFFA3ABC2), Color(0xFF6E7691),
    Color(0xFF232B45), Color(0xFFFF7A1A),
    Color(0xFFFF9A52), Color(0xFF2B1B10),
    Color(0xFF1A0E05), Color(0xFF2C3556),
    Color(0xFF22C55E), Color(0xFFF25555),
    Color(0xFF47507A), Color(0xFF0C1020),
)

val LightColors = Palette(
    false,
    Color(0xFFF7F5F2), Color(0xFFFFFFFF),
    Color(0xFFFFFFFF), Color(0xFF0E1222),
    Color(0xFF5C6275), Color(0xFF8A90A2),
    Color(0xFFE6E1DA), Color(0xFFD24A06),
    Color(0xFFC2410C), Color(0xFFFFEADB),
    Color(0xFFFFFFFF), Color(0xFFD6D2CB),
    Color(0xFF128A43), Color(0xFFC81E1E),
    Color(0xFF7A8194), Color(0xFFFFFFFF),
)

/**
 * Static local, so a screen with no palette provided gets DarkColors; changing the provided value
 * recomposes the whole subtree under the provider.
 */
val LocalPalette = staticCompositionLocalOf { DarkColors }
/**
 * With no start or end offsets given, the gradient runs from the top-left corner to the
 * bottom-right of whatever it fills.
 */
val AccentGradient = Brush.linearGradient(listOf(Color(0xFFC2410C), Color(0xFFFF7A1A)))

/**
 * Composable getter, so it can only be read during composition; it is the default for colour
 * parameters throughout this file.
 */
val t @Composable get() = LocalPalette.current

/** Text in the app's font; spacing and lineHeight are multiples of size, and spacing is dropped for right-to-left text. */
@Composable
fun Label(
    text: String,
    size: TextUnit = 16.sp,
    weight: FontWeight? = FontWeight.Normal,
    color: Color = t.text,
    modifier: Modifier = Modifier,
    align: TextAlign? = null,
    spacing: Float = 0f,
    lineHeight: Float = 1.4f,
    maxLines: Int = Int.MAX_VALUE,
) = Text(
    text,
    modifier = modifier,
    color = color,
    textAlign = align,
    overflow = if (maxLines == Int.MAX_VALUE) TextOverflow.Clip else TextOverflow.Ellipsis,
    maxLines = maxLines,
    style = TextStyle(
        fontSize = size,
        fontWeight = weight,
        fontFamily = Inter,
        letterSpacing = (if (I18n.rtl) 0f else size.value * spacing).sp,
        lineHeight = (size.value * lineHeight).sp,
    ),
)

@Composable
fun Heading(text: String, size: TextUnit = 28.sp) = Label(
    text, size, FontWeight.ExtraBold,
    spacing = -0.025f, lineHeight = 1.15f,
)

@Composable
fun Section(text: String) = Label(
    text.uppercase(), 12.sp, FontWeight.Bold, t.faint,
    Modifier.padding(start = 4.dp, top = 10.dp, bottom = 2.dp), spacing = 0.06f,
)

@Composable
fun Logo(size: Dp) = Image(
    painterResource("drawable/logo.xml"), "DalleTor logo", Modifier.size(size),
)

/** Primary action button; a busy state replaces the label with a spinner. */
@Composable
fun Primary(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = 54.dp,
    enabled: Boolean = true,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    // The same shape is used for clipping and background, so the pressed ripple stays inside the
    // rounded corners.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier.fillMaxWidth().heightIn(min = height).clip(shape)
            .background(if (enabled) t.accent else t.accent.copy(alpha = 0.4f))
            .clickable(enabled = enabled && !busy, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner replaces the label without changing the box's minimum height, so the button
        // keeps its size while busy.
        if (busy) CircularProgressIndicator(
            Modifier.size(22.dp), color = t.onAccent, strokeWidth = 2.dp,
        )
        else Label(
            text, 16.sp, FontWeight.Bold, t.onAccent,
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp), TextAlign.Center,
        )
    }
}

@Composable
fun Outline(
    text: String, modifier: Modifier = Modifier, height: Dp = 52.dp,
    color: Color = t.text, onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier.fillMaxWidth().heightIn(min = height).clip(shape)
            .border(1.dp, t.line, shape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Label(
            text, 16.sp, FontWeight.SemiBold, color,
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp), TextAlign.Center,
        )
    }
}

@Composable
fun Quiet(
    text: String, color: Color = t.link, weight: FontWeight? = FontWeight.SemiBold,
    onClick: () -> Unit,
) = Box(
    Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp))
        .clickable(role = Role.Button, onClick = onClick),
    contentAlignment = Alignment.Center,
) { Label(text, 15.sp, weight, color, align = TextAlign.Center) }

@Composable
fun Panel(
    modifier: Modifier = Modifier, border: Color = t.line, width: Dp = 1.dp,
    onClick: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(18.dp)
    // Clip, then background, then border, so the fill and the border follow the same rounded
    // shape.
    var m = modifier
        .fillMaxWidth()
        .clip(shape)
        .background(t.card)
        .border(width, border, shape)
    // Without onClick the panel is neither clickable nor announced with the button role.
    if (onClick != null) m = m.clickable(role = Role.Button, onClick = onClick)
    Column(m, content = content)
}

@Composable
fun IconTile(icon: ImageVector, tint: Color = t.link, background: Color = t.soft) = Box(
    Modifier.size(38.dp).clip(RoundedCornerShape(11.dp)).background(background),
    contentAlignment = Alignment.Center,
) { Icon(icon, null, Modifier.size(20.dp), tint = tint) }

/** One row in a settings list; trailing receives the row's right-hand control. */
@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    detail: String? = null,
    onClick: (() -> Unit)? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    var m = Modifier.fillMaxWidth().heightIn(min = 62.dp)
    // Clickable is applied before padding, so the padded area is part of the touch target too.
    if (onClick != null) m = m.clickable(role = Role.Button, onClick = onClick)
    Row(
        m.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        IconTile(icon)
        // The weighted column takes all leftover width, which pushes the trailing control to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Label(title, 15.sp, FontWeight.SemiBold)
            detail?.let { Label(it, 13.sp, color = t.muted, lineHeight = 1.3f) }
        }
        trailing()
    }
}

@Composable
fun Toggle(on: Boolean, change: (Boolean) -> Unit) = Switch(
    checked = on, onCheckedChange = change,
    colors = SwitchDefaults.colors(
        checkedThumbColor = t.onAccent, checkedTrackColor = t.accent,
        uncheckedThumbColor = t.faint, uncheckedTrackColor = t.raised, uncheckedBorderColor = t.line,
    ),
)

@Composable
fun Rule() = Box(Modifier.fillMaxWidth().height(1.dp).background(t.line))

@Composable
fun Meter(part: Float, modifier: Modifier = Modifier, color: Color = t.accent) {
    val track = t.line
    Canvas(modifier.fillMaxWidth().height(6.dp)) {
        val r = CornerRadius(size.height / 2)
        drawRoundRect(track, cornerRadius = r)
        // Part is clamped to 2%..100% of the width, so a zero value still shows a small sliver and
        // overflow never draws past the track.
        drawRoundRect(color, size = Size(size.width * part.coerceIn(0.02f, 1f), size.height), cornerRadius = r)
    }
}

@Composable
fun DotMap(
    modifier: Modifier = Modifier, marker: Pair<Float, Float>? = null,
    markerColor: Color = t.accent, dotColor: Color = t.dot, pulse: Float = 0f,
) = Canvas(modifier) {
    // Dot spacing fits 112 columns across the width; the grid is assumed to be 44 rows tall.
    val step = size.width / 112
    // Centres the 44-row grid vertically: a 336×200 canvas gives step 3 and top (200 − 132) / 2 =
    // 34.
    val top = (size.height - step * 44) / 2
    // Each row of WorldMap.land is a string; only '#' characters get a dot, and each dot's radius
    // is 24% of a grid cell.
    WorldMap.land.forEachIndexed { y, row ->
        row.forEachIndexed { x, c ->
            if (c == '#') drawCircle(
                dotColor, step * 0.24f, Offset(x * step + step / 2, top + y * step + step / 2),
            )
        }
    }
    // Marker x is a fraction of the full width, and y is a fraction of the grid height measured
    // from the grid's top.
    marker?.let { (fx, fy) ->
        val center = Offset(fx * size.width, top + fy * step * 44)
        // The halo grows and fades with pulse: at 0 its radius is 2.2 steps at 22% alpha, at 1 it
        // is 7.2 steps and fully transparent.
        drawCircle(markerColor.copy(alpha = 0.22f * (1 - pulse)), step * (2.2f + 5.0f * pulse), center)
        drawCircle(markerColor, step * 0.95f, center)
    }
}

/** Filled line chart of the samples, scaled to the largest one (at least 1). */
@Composable
fun Sparkline(samples: List<Float>, color: Color, modifier: Modifier = Modifier) = Canvas(modifier) {
    // A line needs two points, so empty or single-sample lists draw nothing.
    if (samples.size < 2) return@Canvas
    // The floor of 1 keeps all-zero or tiny samples near the bottom instead of dividing by zero or
    // stretching noise to full height.
    val top = maxOf(samples.max(), 1f)
    val width = size.width
    val height = size.height
    // Samples are evenly spaced, so the first sits at x 0 and the last at the full width.
    val dx = width / (samples.size - 1)
    val line = Path()
    samples.forEachIndexed { i, v ->
        val y = height - 2.dp.toPx() - v / top * (height - 4.dp.toPx())
        if (i == 0) line.moveTo(0f, y) else line.lineTo(i * dx, y)
    }
    // The fill reuses the line and closes it down to the bottom corners, so the gradient sits
    // under the curve only.
    val area = Path().apply {
        addPath(line); lineTo(width, height); lineTo(0f, height); close()
    }
    drawPath(
        area,
        Brush.verticalGradient(listOf(color.copy(alpha = 0.28f), Color.Transparent)),
    )
    drawPath(line, color, style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
}

/** Two-letter country code → flag emoji made of regional indicator symbols. */
fun flag(cc: String) =
    if (cc.length == 2 && cc.all { it.isLetter() }) {
        // Each letter maps to its regional indicator by offset from 'A': "de" becomes D (+3) and E
        // (+4), giving U+1F1E9 U+1F1EA.
        cc.uppercase().map { String(Character.toChars(0x1F1E6 + (it - 'A'))) }.joinToString("")
    } else "🌐"

@Composable
fun FlagTile(cc: String) = Box(
    Modifier.size(42.dp).clip(CircleShape).background(t.raised).border(1.dp, t.line, CircleShape),
    contentAlignment = Alignment.Center,
) { Text(flag(cc), fontSize = 21.sp) }

@Composable
fun Pill(text: String, background: Color, color: Color) = Box(
    Modifier.clip(RoundedCornerShape(999.dp)).background(background).padding(horizontal = 10.dp, vertical = 5.dp),
) { Label(text, 11.sp, FontWeight.Bold, color, spacing = 0.03f, lineHeight = 1.2f) }

/**
 * Thresholds are binary powers of 1024; MB and KB use integer division, so 1,572,864 gives "1 MB",
 * while GB keeps one decimal.
 */
fun bytes(n: Long) = when {
    // The %.1f format uses the default locale, so the decimal separator can be a comma.
    n >= 1 shl 30 -> "%.1f GB".format(n / (1 shl 30).toDouble())
    n >= 1 shl 20 -> "${n / (1 shl 20)} MB"
    n >= 1 shl 10 -> "${n / (1 shl 10)} KB"
    else -> "$n B"
}

/**
 * Input is bytes per second; multiplying by 8 gives bits, using decimal prefixes.
 */
fun rate(perSecond: Float): String {
    val bits = perSecond * 8
    return when {
        // 200,000 B/s is 1.6e6 bits, shown as "1.6 Mbit/s".
        bits >= 1e6f -> "%.1f Mbit/s".format(bits / 1e6f)
        // The fraction is truncated: 150 B/s is 1,200 bits, shown as "1 kbit/s"; anything under
        // 1,000 bits shows "0 kbit/s".
        bits >= 1e3f -> "${(bits / 1e3f).toInt()} kbit/s"
        else -> "0 kbit/s"
    }
}
