/*
 * Sets up the brand palette and a Material3 light colour scheme that wraps app content. Also
 * provides small helpers used across screens: text chosen by AppState.lang, hex colour parsing
 * with a grey fallback, a capped unread badge, a centred empty-state message, and money
 * formatting. tr and Badge read shared state or recompose with it, while colorOf and money are
 * pure.
 */
package biz.fenmedex.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.fenmedex.client.AppState

// Палитра бренда.
val Brand = Color(0xFFFABF1B)
val BrandDark = Color(0xFF1F1A00)
val Bg = Color(0xFFF2F3F6)
val Ok = Color(0xFF16A34A)
val Warn = Color(0xFFEA580C)
val Bad = Color(0xFFDC2626)
val Muted = Color(0xFF6B7280)

@Composable
fun FenmedexTheme(content: @Composable () -> Unit) {
    // Only the listed roles are overridden; every other role keeps the lightColorScheme default.
    val scheme = lightColorScheme(
        primary = Brand,
        onPrimary = BrandDark,
        primaryContainer = Color(0xFFFFEFB8),
        onPrimaryContainer = BrandDark,
        secondary = Color(0xFF2F6FED),
        background = Bg,
        surface = Color.White,
        surfaceVariant = Color(0xFFEDEEF2),
        error = Bad,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}

/** Текст под язык интерфейса. */
fun tr(tm: String, ru: String, zh: String): String =
    when (AppState.lang) {
        "ru" -> ru
        "zh" -> zh
        else -> tm
    }

/** Цвет по hex-строке, с запасным серым. */
fun colorOf(s: String): Color =
    try {
        // The leading "#" is added when missing, so "ff0000" and "#ff0000" parse the same way.
        Color(android.graphics.Color.parseColor(if (s.startsWith("#")) s else "#$s"))
    } catch (e: Exception) {
        // Any parse failure, such as an empty or malformed string, gives the muted grey instead of
        // throwing.
        Muted
    }

/** Круглый счётчик «непрочитанных». */
@Composable
fun Badge(n: Int) {
    // Nothing is drawn for zero or negative counts.
    if (n <= 0) return
    Box(
        modifier = Modifier.clip(CircleShape).background(Bad).padding(horizontal = 6.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Counts above 99 are capped for width, so 150 shows as "99+".
        Text(if (n > 99) "99+" else "$n", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun Empty(text: String) {
    // Fills the whole available area so the muted message sits centred on an otherwise empty
    // screen.
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, color = Muted)
    }
}

/** Денежное значение для отображения (1.0 -> "1", 1.5 -> "1.50"). */
fun money(v: Double): String =
    if (v == Math.floor(v)) v.toLong().toString() else String.format(java.util.Locale.US, "%.2f", v)
