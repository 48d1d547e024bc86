/*
 * Builds the account-information dialog and a login verification screen from a decrypted JSON
 * payload. Because the payload's shape varies, lookups try lists of candidate key names,
 * case-insensitively, first at the top level and then in nested objects. The found values are
 * turned into a package label and an expiry status line. Those strings go straight into
 * label/value rows, and the status suffix also picks the row colour. A contact button opens a chat
 * link, and a toast shows the number as text when no app can handle it.
 */
package id.welnevio.v2026

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/* ========================= Subscription info popup ========================= */

private const val INFO_WA_DISPLAY = "08000 0000 000"
/**
 * Digits-only form used to build the chat link. INFO_WA_DISPLAY is the spaced form shown to the
 * user in text and in the fallback toast.
 */
private const val INFO_WA_INTL = "6280000000000"

// Candidate key names for the package type, matched case-insensitively
private val INFO_TYPE_KEYS = listOf(
    "paket_db", "paket", "package_type", "package_code", "kode_paket",
    "jenis_paket", "package", "plan", "tipe", "type"
)

/**
 * Tried in list order, so an earlier name wins when a payload carries several expiry fields at the
 * same level.
 */
private val INFO_EXPIRY_KEYS = listOf(
    "expired_at", "expired", "expiry", "expiry_date", "expire_date",
    "exp_date", "valid_until", "masa_aktif", "end_date", "exp"
)

/**
 * Shows the splash while error is null, and an error panel with retry and exit actions once an
 * error message arrives.
 */
@Composable
private fun VerifyScreen(error: String?, onRetry: () -> Unit, onExit: () -> Unit) {
    val retryFocus = remember { FocusRequester() }
    // Keyed on error, so focus is requested again whenever the message changes. The short delay
    // lets the retry button be composed and attached before focus is requested, and runCatching
    // absorbs the exception requestFocus throws if it is not attached yet.
    LaunchedEffect(error) {
        if (error != null) {
            delay(100)
            runCatching { retryFocus.requestFocus() }
        }
    }
    if (error == null) {
        SplashScreen("Verifikasi Kode Login...")
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.padding(32.dp).widthIn(max = 420.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Tidak dapat masuk", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text(error, color = Glass.danger, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    GlassButton(onClick = onRetry, modifier = Modifier.focusRequester(retryFocus), color = Glass.accentStrong) {
                        Text("Coba Lagi")
                    }
                    GlassButton(onClick = onExit) {
                        Text("Keluar")
                    }
                }
            }
        }
    }
}

/**
 * Returns the first scalar value whose key matches a candidate name. Key list order beats JSON
 * order, and this level beats nested levels. Recursion stops at depth 2, so at most two levels of
 * nested objects are searched, and arrays are never entered.
 */
private fun infoFindValue(obj: JSONObject, keys: List<String>, depth: Int = 0): Any? {
    // 1) Cari key case-insensitive di level ini
    for (want in keys) {
        val it = obj.keys()
        while (it.hasNext()) {
            val k = it.next()
            if (k.equals(want, ignoreCase = true) && !obj.isNull(k)) {
                val v = obj.get(k)
                // A matching key that holds an object or array is passed over, and the scan
                // carries on looking for a scalar under another key.
                if (v is JSONObject || v is JSONArray) continue
                return v
            }
        }
    }
    // 2) Rekursi 1-2 level ke objek bersarang
    if (depth < 2) {
        val it = obj.keys()
        while (it.hasNext()) {
            val v = obj.opt(it.next())
            if (v is JSONObject) {
                val found = infoFindValue(v, keys, depth + 1)
                if (found != null) return found
            }
        }
    }
    return null
}

/**
 * Returns "Premium", "Free", "-" or, as a last resort, the raw trimmed text.
 */
private fun infoPackageType(root: JSONObject?): String {
    if (root == null) return "-"
    val raw = infoFindValue(root, INFO_TYPE_KEYS)?.toString()?.trim().orEmpty()
    // Normalises codes such as "paket_a": it becomes "PAKET_A", then "_A", then "A", which maps to
    // Premium.
    val code = raw.uppercase()
        .replace("PAKET", "").replace("PACKAGE", "").replace("PLAN", "")
        .replace(Regex("[^A-Z0-9]"), "")
    return when {
        code == "A" -> "Premium"
        code == "B" -> "Free"
        else -> "-"
    }.let { if (it != "-") it else {
        // Fallback boolean kategoris
        val pb = infoFindValue(root, listOf("is_premium", "premium"))
        when (pb) {
            is Boolean -> if (pb) "Premium" else "Free"
            is Number -> if (pb.toInt() != 0) "Premium" else "Free"
            else -> {
                // No code, no usable flag and no raw text gives "-". Unrecognised raw text is
                // shown unchanged.
                if (raw.isEmpty()) "-"
                else {
                    val l = raw.lowercase()
                    when {
                        "prem" in l || "vip" in l -> "Premium"
                        "free" in l || "gratis" in l || "trial" in l -> "Free"
                        else -> raw
                    }
                }
            }
        }
    } }
}

/**
 * Values below 100,000,000,000 are taken as seconds. For example, 1,700,000,000 becomes
 * 1,700,000,000,000 ms, while a value already in milliseconds passes through.
 */
private fun infoEpochToMs(n: Long): Long = if (n < 100_000_000_000L) n * 1000 else n

/**
 * Returns epoch milliseconds or null. Numbers and all-digit strings are treated as epochs, and any
 * other text is matched against the date patterns.
 */
private fun infoParseExpiry(v: Any?): Long? {
    if (v == null) return null
    when (v) {
        is Number -> return infoEpochToMs(v.toLong())
        else -> {}
    }
    val s = v.toString().trim()
    if (s.isEmpty()) return null
    s.toLongOrNull()?.let { return infoEpochToMs(it) }
    // Order matters because SimpleDateFormat.parse(String) may stop before the end of the text.
    // The date-only "yyyy-MM-dd" would accept the front of a datetime string, so the full datetime
    // patterns are tried first.
    val patterns = listOf(
        "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
        "dd/MM/yyyy", "dd-MM-yyyy", "yyyy/MM/dd"
    )
    for (p in patterns) {
        try {
            // Non-lenient mode rejects out-of-range fields, so "31/02/…" fails here instead of
            // rolling over into the next month. A failed parse throws and moves on to the next
            // pattern.
            val f = SimpleDateFormat(p, Locale.US); f.isLenient = false
            val d = f.parse(s) ?: continue
            // Untuk date-only, anggap end-of-day agar hari ini masih "aktif"
            return if (p.contains("HH")) d.time else d.time + 86_400_000L - 1
        } catch (_: Exception) {}
    }
    return null
}

/**
 * Yields "-" or the date followed by " (Aktif)" or " (Kadaluarsa)". MainUserInfoDialog colours the
 * row by looking for those exact suffixes.
 */
private fun infoStatusText(root: JSONObject?): String {
    if (root == null) return "-"
    val raw = infoFindValue(root, INFO_EXPIRY_KEYS)
    val exp = infoParseExpiry(raw) ?: return "-"
    val tgl = SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Date(exp))
    // An expiry equal to the current instant still counts as active.
    val aktif = exp >= System.currentTimeMillis()
    return "$tgl${if (aktif) " (Aktif)" else " (Kadaluarsa)"}"
}

/**
 * The fixed label and colon widths keep the values aligned across rows, and the value takes the
 * remaining width.
 */
@Composable
private fun InfoRow(label: String, value: String, valueColor: Color = Color.Unspecified) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            label,
            modifier = Modifier.width(92.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        Text(
            ":",
            modifier = Modifier.width(14.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Start
        )
    }
}

@Suppress("DefaultLocale")
@Composable
fun MainUserInfoDialog(
    decryptedJson: String,
    rawCode: String,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Re-parsed only when the JSON string changes. Malformed JSON becomes null, which makes every
    // derived field show "-".
    val root = remember(decryptedJson) {
        runCatching { JSONObject(decryptedJson) }.getOrNull()
    }
    val paket = infoPackageType(root)
    val status = infoStatusText(root)
    // Avoids doubled names when the model string already begins with the manufacturer, e.g.
    // manufacturer "Xiaomi" with model "Xiaomi TV" shows "Xiaomi TV".
    val deviceName = (Build.MANUFACTURER ?: "").let { m ->
        val model = Build.MODEL ?: ""
        if (model.startsWith(m, ignoreCase = true)) model else "$m $model"
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
        dismissButton = {
            TextButton(onClick = {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$INFO_WA_INTL"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { context.startActivity(intent) }
                    .onFailure {
                        Toast.makeText(
                            context,
                            "WhatsApp tidak tersedia di perangkat ini. Hubungi $INFO_WA_DISPLAY",
                            Toast.LENGTH_LONG
                        ).show()
                    }
            }) { Text("Hubungi Admin") }
        },
        title = { Text("Info Akun") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                InfoRow("Kode Act", rawCode.ifBlank { "-" })
                InfoRow("Paket",    paket,    valueColor = if (paket == "Premium") Color(0xFFFFB300) else Color.Unspecified)
                // The colour depends on the suffix text produced by infoStatusText, so changing
                // those words there also changes the colours here.
                InfoRow("Masa Aktif", status, valueColor = when {
                    "(Aktif)"      in status -> Color(0xFF2E7D32)
                    "(Kadaluarsa)" in status -> Color(0xFFC62828)
                    else                      -> Color.Unspecified
                })
                InfoRow("Device",  "$deviceName (Android ${Build.VERSION.RELEASE})")
                InfoRow("Versi Apk", "v1.0.5")

                Spacer(Modifier.height(2.dp))
                // A 1 dp full-width box draws the divider between the account rows and the contact
                // text.
                Box(
                    Modifier.fillMaxWidth().height(1.dp)
                        .background(MaterialTheme.colorScheme.outlineVariant)
                )
                Spacer(Modifier.height(2.dp))

                Text(
                    "Jika ada kendala, hubungi Admin:",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    "WhatsApp $INFO_WA_DISPLAY",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    )
}
