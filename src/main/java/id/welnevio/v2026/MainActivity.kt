/*
 * Runs a full-screen Compose activity that hides the system bars, initializes AppSettings and
 * builds its UI state from the private "WELNEVIO_PREF" SharedPreferences. onStop and onStart measure
 * how long the app stayed in the background, and bump refreshTick when that time is long enough.
 * refreshTick is a key of one LaunchedEffect, so that bump restarts refreshEffect. A second
 * LaunchedEffect runs verifyEffect. Both effects and MainScreen get the remembered state values.
 */
package id.welnevio.v2026

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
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
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * Held by the activity rather than the composition, so an increment from onStart reaches
     * setContent and restarts the effect keyed on it. The number itself is only a counter.
     */
    private val refreshTick     = mutableIntStateOf(0)
    /**
     * Stays 0 until the first onStop, so the first onStart after creation never counts as a
     * return. elapsedRealtime is monotonic, so clock changes do not affect it.
     */
    private var stoppedAt: Long = 0L

    // Setelah user keluar app lalu membuka lagi lebih dari REFRESH_AFTER_MS,
    // refreshTick dinaikkan supaya efek refresh di setContent berjalan ulang.
    override fun onStop() {
        super.onStop()
        stoppedAt = android.os.SystemClock.elapsedRealtime()
    }

    override fun onStart() {
        super.onStart()
        // Example: stopped at 1,000,000 ms and started at 1,400,000 ms gives 400,000, which is
        // more than 300,000, so the tick rises. A gap of exactly 300,000 does not.
        if (stoppedAt != 0L &&
            android.os.SystemClock.elapsedRealtime() - stoppedAt > REFRESH_AFTER_MS
        ) {
            refreshTick.intValue++
        }
    }

    private fun hideSystemBars() {
        // Lets content draw behind the bars. The bars are then hidden, and a swipe shows them only
        // briefly.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val ctrl = WindowInsetsControllerCompat(window, window.decorView)
        ctrl.hide(WindowInsetsCompat.Type.systemBars())
        ctrl.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Re-applied on every focus gain, so the bars are hidden again when the window regains
        // focus.
        if (hasFocus) hideSystemBars()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cutout mode attribute exists only from API 28 (P). Short edges lets content extend
        // into the cutout area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            // The attributes must be assigned back, because changing the returned object alone
            // does not update the window.
            window.attributes = lp
        }

        hideSystemBars()
        AppSettings.init(this)

        // Hanya saat activity dibuat baru, bukan saat dipulihkan dari
        // state yang tersimpan.
        if (savedInstanceState == null) {
            AppSettings.resumePending = true
        }

        setContent {
            val ctx = LocalContext.current
            // Kept in remember so the preferences lookup is not repeated on every recomposition.
            val sp  = remember {
                ctx.getSharedPreferences("WELNEVIO_PREF", Context.MODE_PRIVATE)
            }

            var savedDecryptedJson by remember {
                // Read once at first composition. A missing key yields an empty string.
                mutableStateOf(sp.getString("DECRYPTED_PLAYLIST", "") ?: "")
            }
            // Only this flag uses rememberSaveable, so it survives configuration changes. The
            // other values are rebuilt from prefs or their defaults.
            var verified   by rememberSaveable { mutableStateOf(false) }
            var checkError: String? by remember { mutableStateOf(null) }
            var retryKey by remember { mutableIntStateOf(0) }
            var lastFailedCode by remember {
                // Null when no failed code has been stored.
                mutableStateOf(sp.getString("LAST_FAILED_CODE", null))
            }
            var showInfo by remember { mutableStateOf(false) }

            // Restarts only when blankness flips or retryKey changes. A new non-blank JSON
            // replacing an old one does not restart it. The arguments are the values at launch
            // time.
            LaunchedEffect(savedDecryptedJson.isBlank(), retryKey) {
                verifyEffect(sp, ctx, savedDecryptedJson,
                    verified, checkError, lastFailedCode,
                    { savedDecryptedJson = it }, { verified = it }, { checkError = it }, { lastFailedCode = it })
            }

            // Dijalankan ulang setiap refreshTick berubah (lihat onStart).
            LaunchedEffect(refreshTick.intValue) {
                // Also runs once at first composition with tick 0.
                refreshEffect(this@MainActivity, sp, ctx,
                    verified, savedDecryptedJson,
                    lastFailedCode, checkError, refreshTick.intValue,
                    { savedDecryptedJson = it }, { lastFailedCode = it })
            }

            MaterialTheme {
                PngBackground {
                    Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                        MainScreen(
                            sp = sp,
                            showInfo = showInfo,
                            savedDecryptedJson = savedDecryptedJson,
                            verified = verified,
                            ctx = ctx,
                            activity = this@MainActivity,
                            lastFailedCode = lastFailedCode,
                            checkError = checkError,
                            retryKey = retryKey,
                            setShowInfo = { showInfo = it },
                            setJson = { savedDecryptedJson = it },
                            setVerified = { verified = it },
                            setLastFailed = { lastFailedCode = it },
                            setRetryKey = { retryKey = it }
                        )
                    }
                }
            }
        }
    }

    private companion object {
        // Threshold: berapa lama user harus keluar app sebelum data dianggap
        // perlu di-refresh saat kembali (5 menit).
        const val REFRESH_AFTER_MS = 5L * 60L * 1000L
    }
}

/*
 * Builds the account-information dialog and a login verification screen from a decrypted JSON
 * payload. Because the payload's shape varies, lookups try lists of candidate key names,
 * case-insensitively, first at the top level and then in nested objects. The found values are
 * turned into a package label and an expiry status line. Those strings go straight into
 * label/value rows, and the status suffix also picks the row colour. A contact button opens a chat
 * link, and a toast shows the number as text when no app can handle it.
 */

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
                Text(error, color = Glass.Danger, fontSize = 13.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    GlassButton(onClick = onRetry, modifier = Modifier.focusRequester(retryFocus), tint = Glass.AccentStrong) {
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

/* ========================= Layar utama & efek akun ========================= */

/** Alamat API aktivasi; bawaan: stand-in server di mesin ini (stubs/server.js). */
var apiUrl = "http://127.0.0.1:8080/api/verify"

/** Kunci pref untuk kode aktivasi yang tersimpan. */
private const val KEY_CODE = "ACTIVATION_CODE"

/** Hapus login tersimpan; kode yang ditolak jadi LAST_FAILED_CODE. */
private fun logout(sp: SharedPreferences, code: String, setJson: (String) -> Unit, setLastFailed: (String?) -> Unit) {
    sp.edit().remove("DECRYPTED_PLAYLIST").remove(KEY_CODE).putString("LAST_FAILED_CODE", code).apply()
    setLastFailed(code)
    setJson("")
}

/** Cek ulang login tersimpan yang belum diverifikasi di run ini. */
suspend fun verifyEffect(
    sp: SharedPreferences, ctx: Context, savedDecryptedJson: String,
    verified: Boolean, checkError: String?, lastFailedCode: String?,
    setJson: (String) -> Unit, setVerified: (Boolean) -> Unit,
    setCheckError: (String?) -> Unit, setLastFailed: (String?) -> Unit
) {
    if (savedDecryptedJson.isBlank() || verified) return
    val code = sp.getString(KEY_CODE, "").orEmpty()
    if (checkError != null) setCheckError(null)
    when (val r = SessionSync.verify(ctx, apiUrl, code)) {
        is SyncResult.Success -> {
            sp.edit().putString("DECRYPTED_PLAYLIST", r.json).apply()
            setJson(r.json)
            setVerified(true)
        }
        is SyncResult.Rejected -> logout(sp, code, setJson, setLastFailed)
        is SyncResult.Failure -> setCheckError(r.message)
    }
}

/** Ambil ulang data akun saat kembali dari background (tick > 0) dan sudah terverifikasi. */
suspend fun refreshEffect(
    activity: ComponentActivity, sp: SharedPreferences, ctx: Context,
    verified: Boolean, savedDecryptedJson: String,
    lastFailedCode: String?, checkError: String?, tick: Int,
    setJson: (String) -> Unit, setLastFailed: (String?) -> Unit
) {
    if (tick == 0 || !verified || savedDecryptedJson.isBlank() || activity.isFinishing) return
    val code = sp.getString(KEY_CODE, "").orEmpty()
    when (val r = SessionSync.verify(ctx, apiUrl, code)) {
        is SyncResult.Success -> if (r.json != savedDecryptedJson) {
            sp.edit().putString("DECRYPTED_PLAYLIST", r.json).apply()
            setJson(r.json)
        }
        is SyncResult.Rejected -> logout(sp, code, setJson, setLastFailed)
        // Gagal jaringan: data yang ada tetap dipakai.
        is SyncResult.Failure -> {}
    }
}

@Composable
fun MainScreen(
    sp: SharedPreferences,
    showInfo: Boolean,
    savedDecryptedJson: String,
    verified: Boolean,
    ctx: Context,
    activity: ComponentActivity,
    lastFailedCode: String?,
    checkError: String?,
    retryKey: Int,
    setShowInfo: (Boolean) -> Unit,
    setJson: (String) -> Unit,
    setVerified: (Boolean) -> Unit,
    setLastFailed: (String?) -> Unit,
    setRetryKey: (Int) -> Unit
) {
    var showUpdate by remember { mutableStateOf(false) }
    when {
        savedDecryptedJson.isBlank() -> LoginScreen(
            apiUrl = apiUrl,
            onLoginSuccess = { json, code ->
                sp.edit().putString("DECRYPTED_PLAYLIST", json).putString(KEY_CODE, code)
                    .remove("LAST_FAILED_CODE").apply()
                setLastFailed(null)
                setVerified(true)
                setJson(json)
            },
            lastFailedCode = lastFailedCode,
            onLoginFailed = { code ->
                sp.edit().putString("LAST_FAILED_CODE", code).apply()
                setLastFailed(code)
            },
            onInfo = { setShowInfo(true) },
            onCheckUpdate = { showUpdate = true }
        )
        !verified -> VerifyScreen(checkError, onRetry = { setRetryKey(retryKey + 1) }, onExit = { activity.finish() })
        else -> HomeScreen(savedDecryptedJson, sp.getString(KEY_CODE, "").orEmpty(), onInfo = { setShowInfo(true) })
    }
    if (showInfo) {
        val code = sp.getString(KEY_CODE, null) ?: lastFailedCode.orEmpty()
        MainUserInfoDialog(savedDecryptedJson, code, onDismiss = { setShowInfo(false) })
    }
    if (showUpdate) UpdateDialog(ctx, onDismiss = { showUpdate = false })
}
