/*
 * Home screen after a verified login: the playlist sources of the account JSON, the categories and
 * channels of the chosen source (M3uParser), favourites, sorting, the settings dialog and the PIN
 * dialog for locked sources. Choosing a channel fills PlaylistHolder and starts PlayerActivity.
 */
package id.welnevio.v2026

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Kategori favorit, selalu paling atas. */
const val FAVORITES_CATEGORY = "FAVORIT"

/** Sumber terkunci yang sudah dibuka dengan PIN selama proses ini berjalan. */
private val unlockedSources = mutableSetOf<String>()

/** PlaylistSource dari JSON akun ("playlists"), urut sortn. */
internal fun parseSources(json: String): List<PlaylistSource> = runCatching {
    // Any failure inside runCatching ends the whole call with an empty list, not just one entry:
    // text that is not JSON, no "playlists" array, or any entry without "code" or "url".
    val arr = JSONObject(json).getJSONArray("playlists")
    List(arr.length()) { i ->
        val o = arr.getJSONObject(i)
        val code = o.getString("code")
        // Missing optional fields fall back: name to the code, sortn to 0 and locked to false.
        // Entries with equal sortn keep their JSON order, because sortedBy is stable.
        PlaylistSource(code, o.optString("name", code), o.getString("url"), o.optInt("sortn"), o.optBoolean("locked"))
    }.sortedBy { it.sortn }
}.getOrDefault(emptyList())

/** Favorit lalu grup playlist (urut nama bila sortCategory). */
internal fun categoriesOf(groups: Map<String, List<TvChannel>>): List<String> =
    listOf(FAVORITES_CATEGORY) + if (AppSettings.sortCategory) groups.keys.sorted() else groups.keys.toList()

/** Kanal satu kategori; FAVORIT = kanal yang ditandai (urut nama bila sortFavorites). */
internal fun channelsOf(groups: Map<String, List<TvChannel>>, category: String): List<TvChannel> =
    if (category == FAVORITES_CATEGORY) {
        // A channel listed under two groups with the same streamUrl appears once, the first one
        // found in the map's value order. With sortFavorites off, the order follows the groups.
        // For example, groups B=[zeta, Alfa] and A=[mu] with zeta and mu marked give [zeta, mu].
        val favs = groups.values.flatten().filter { AppSettings.isFavorite(it.streamUrl) }.distinctBy { it.streamUrl }
        if (AppSettings.sortFavorites) favs.sortedBy { it.name.lowercase() } else favs
    } else {
        // A category that is not a key of groups gives an empty list instead of failing.
        val list = groups[category].orEmpty()
        // Sorting compares lowercase names, so "Alfa" comes before "zeta" even though uppercase
        // letters sort first by raw character code.
        if (AppSettings.sortChannels) list.sortedBy { it.name.lowercase() } else list
    }

/** Untuk pemutar: lisensi "kid:key,..." jadi clearKeys, URL lisensi masuk menurut tipenya. */
internal fun TvChannel.toChannel(): Channel {
    // The type is matched by substring below, so values such as "com.widevine.alpha" or
    // "org.w3.clearkey" select the matching license field.
    val type = drmLicenseType.lowercase()
    // A value that M3uParser.isHttpUrl accepts is taken as a license server URL. Anything else is
    // parsed as inline key pairs.
    val licenseUrl = drmLicenseUrl.takeIf { M3uParser.isHttpUrl(it) }
    // For example, "00ff:11ee,22dd:33cc" gives [("00ff","11ee"), ("22dd","33cc")]. A piece with no
    // colon or an empty side is skipped, so a blank value gives no keys.
    val keys = if (licenseUrl != null) emptyList() else drmLicenseUrl.split(',').mapNotNull {
        val kid = it.substringBefore(':', "").trim()
        val key = it.substringAfter(':', "").trim()
        if (kid.isNotEmpty() && key.isNotEmpty()) kid to key else null
    }
    // Blank optional text becomes null. The license URL goes to each field whose DRM name occurs
    // in the type. When the type names none of widevine, playready or clearkey, all three stay
    // null.
    return Channel(
        name = name,
        logo = logoUrl.ifBlank { null },
        group = groupTitle,
        url = streamUrl,
        userAgent = userAgent.ifBlank { null },
        clearKeys = keys,
        referer = referer.ifBlank { null },
        origin = origin.ifBlank { null },
        widevineLicenseUrl = licenseUrl?.takeIf { "widevine" in type },
        playReadyLicenseUrl = licenseUrl?.takeIf { "playready" in type },
        clearKeyLicenseUrl = licenseUrl?.takeIf { "clearkey" in type },
    )
}

/**
 * The player gets the whole list as shown, converted, plus the position of the chosen channel in
 * it. Both PlaylistHolder fields are set before the activity starts.
 */
private fun openChannel(context: Context, list: List<TvChannel>, index: Int) {
    PlaylistHolder.channels = list.map { it.toChannel() }
    PlaylistHolder.index = index
    context.startActivity(Intent(context, PlayerActivity::class.java))
}

/** Pesan PIN gagal: pesan server dengan waktu tunggu atau sisa percobaan. */
internal fun pinMessage(r: PinResult): String = when {
    // A wait time wins over the remaining count. For example, message "PIN terkunci." with
    // remaining 0 and retryAfter 60 gives "PIN terkunci. Coba lagi dalam 60 detik.".
    r.retryAfter > 0 -> "${r.message} Coba lagi dalam ${r.retryAfter} detik."
    // A count of 0 is still shown; only a negative value falls through to the plain message.
    r.remaining >= 0 -> "${r.message} Sisa percobaan: ${r.remaining}."
    else -> r.message
}

/**
 * Choices go through choose(), which may detour through the PIN dialog. The chosen source drives a
 * load effect that fills groups. On each composition, groups and category then derive the category
 * and channel lists shown.
 */
@Composable
fun HomeScreen(json: String, activationCode: String, onInfo: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Parsed once per account JSON. The enabled filter below runs on every composition, so it
    // needs no reparse.
    val allSources = remember(json) { parseSources(json) }
    val sources = allSources.filter { AppSettings.isPlaylistEnabled(it.url) }
    // Stays null until a source is chosen. It is not changed while a locked source waits for its
    // PIN.
    var source by remember { mutableStateOf<PlaylistSource?>(null) }
    // null = sedang memuat.
    var groups by remember { mutableStateOf<Map<String, List<TvChannel>>?>(null) }
    var category by remember { mutableStateOf(FAVORITES_CATEGORY) }
    // Non-null while the PIN dialog is open for the source code in target.
    var pinPrompt by remember { mutableStateOf<PinPrompt?>(null) }
    // Error text from a failed PIN status request; cleared on the next choice.
    var notice by remember { mutableStateOf<String?>(null) }
    var showSettings by remember { mutableStateOf(false) }

    // Also stores the code, which the source effect below uses to pick the same source again
    // later.
    fun select(s: PlaylistSource) {
        source = s
        AppSettings.lastSourceCode = s.code
    }

    // Sumber terkunci lewat PIN dulu sebelum kanalnya dimuat.
    fun choose(s: PlaylistSource) {
        notice = null
        // Unlocked codes live in a process-wide set, so a source opened with a PIN is not asked
        // again until the process ends.
        if (!s.locked || s.code in unlockedSources) return select(s)
        // The status request decides between entering an existing PIN and creating one. The source
        // is not changed here; only onUnlocked selects it.
        scope.launch {
            val r = SessionSync.pin(context, apiUrl, activationCode, "status")
            if (r.ok) pinPrompt = PinPrompt(s.code, if (r.hasPin) PinMode.ENTER else PinMode.CREATE)
            else notice = r.message
        }
    }

    // Keyed on the filtered list, so it reruns when the enabled sources change. If no source is
    // chosen or the current one has vanished, it moves to the last used source, else to the first
    // enabled one. With no enabled source the selection is cleared.
    LaunchedEffect(sources) {
        if (source == null || source !in sources) {
            val next = sources.find { it.code == AppSettings.lastSourceCode } ?: sources.firstOrNull()
            if (next != null) choose(next) else source = null
        }
    }

    // Nilai saat komposisi, agar efek tidak membaca sumber yang sudah berganti lalu memuat dua kali.
    val chosen = source
    // Runs once per chosen source. Setting groups to null first makes the channel panel show the
    // loading message during the fetch.
    LaunchedEffect(chosen) {
        val s = chosen ?: return@LaunchedEffect
        groups = null
        val g = M3uParser.fetchAndParseM3u(s.url)
        groups = g
        // Starts at the first playlist group, or at favourites when the playlist gave no groups.
        category = g.keys.firstOrNull() ?: FAVORITES_CATEGORY
        // Lanjutkan kanal terakhir sekali, saat app baru dibuka.
        if (AppSettings.resumePending) {
            // The flag is cleared before resumeLast is checked. The resume is therefore tried only
            // on the first load, even when the setting is off or the channel is gone.
            AppSettings.resumePending = false
            val last = AppSettings.lastChannelUrl
            // The group is looked up in the raw map, but the index comes from channelsOf, so it
            // refers to the same, possibly sorted, list that the player receives.
            val group = g.keys.firstOrNull { k -> g.getValue(k).any { it.streamUrl == last } }
            if (AppSettings.resumeLast && group != null) {
                category = group
                val list = channelsOf(g, group)
                openChannel(context, list, list.indexOfFirst { it.streamUrl == last })
            }
        }
    }

    // Snapshot of groups for this composition. Categories and channels are empty while it is null.
    val loaded = groups
    val categories = loaded?.let { categoriesOf(it) }.orEmpty()
    val channels = loaded?.let { channelsOf(it, category) }.orEmpty()
    // Runs after each successful composition, so lastDisplayedChannels always holds the list
    // currently on screen.
    SideEffect { M3uParser.lastDisplayedChannels = channels }

    // Three columns: sources and categories at a fixed 220dp each, and channels taking the
    // remaining width.
    Row(Modifier.fillMaxSize().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Panel(Modifier.width(220.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                GlassBarIconButton(onClick = onInfo, icon = Icons.Default.Info, description = "Info Akun")
                GlassBarDivider()
                GlassBarIconButton(onClick = { showSettings = true }, icon = Icons.Default.Settings, description = "Pengaturan")
            }
            Spacer(Modifier.height(8.dp))
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only enabled sources are listed. A click goes through choose(), so locked
                // sources ask for a PIN.
                items(sources) { s ->
                    ListCard(s.name, s == source, onClick = { choose(s) }) {
                        if (s.locked) Icon(Icons.Default.Lock, "Terkunci", tint = Glass.TextSecondary)
                    }
                }
            }
        }
        Panel(Modifier.width(220.dp)) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Switching category changes only local state; nothing is reloaded.
                items(categories) { c -> ListCard(c, c == category, onClick = { category = c }) }
            }
        }
        Panel(Modifier.weight(1f)) {
            notice?.let { Text(it, color = Glass.Danger, fontSize = 13.sp) }
            when {
                source == null -> PanelMessage("Pilih sumber playlist.")
                loaded == null -> PanelMessage("Memuat channel...")
                loaded.isEmpty() -> PanelMessage("Playlist kosong atau gagal dimuat.")
                channels.isEmpty() -> PanelMessage(
                    if (category == FAVORITES_CATEGORY) "Belum ada channel favorit." else "Tidak ada channel."
                )
                else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The click passes this exact list and the item's index, so the player opens
                    // at the tapped channel.
                    itemsIndexed(channels) { i, ch ->
                        val fav = AppSettings.isFavorite(ch.streamUrl)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ListCard(ch.name, false, Modifier.weight(1f), onClick = { openChannel(context, channels, i) }) {
                                AsyncImage(
                                    model = LogoImageLoader.normalizeUrl(ch.logoUrl),
                                    contentDescription = null,
                                    imageLoader = LogoImageLoader.get(context),
                                    modifier = Modifier.size(40.dp)
                                )
                            }
                            // Toggles the stream URL, so the same URL in another group shares the
                            // mark.
                            GlassBarIconButton(
                                onClick = { AppSettings.toggleFavorite(ch.streamUrl) },
                                icon = if (fav) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                                description = "Favorit",
                                active = fav
                            )
                        }
                    }
                }
            }
        }
    }

    // Settings list every parsed source, disabled ones included, so they can be switched back on.
    if (showSettings) SettingsDialog(allSources, onDismiss = { showSettings = false })
    // The code is recorded as unlocked before select(), so later choices of this source skip the
    // dialog.
    pinPrompt?.let { prompt ->
        PinDialog(prompt, activationCode, onDismiss = { pinPrompt = null }, onUnlocked = {
            unlockedSources += prompt.target
            pinPrompt = null
            allSources.find { it.code == prompt.target }?.let { select(it) }
        })
    }
}

/**
 * Shared column container: full height, glass background at the column alpha, 8dp padding and 4dp
 * spacing.
 */
@Composable
private fun Panel(modifier: Modifier, content: @Composable () -> Unit) {
    Column(
        modifier.fillMaxHeight().glass(base = Glass.PanelBase.copy(alpha = Glass.ColumnAlpha)).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) { content() }
}

@Composable
private fun PanelMessage(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = Glass.TextSecondary, fontSize = 14.sp)
    }
}

/**
 * One-line clickable row. Selected only changes the card style; the leading slot holds an icon or
 * logo before the text.
 */
@Composable
private fun ListCard(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    leading: @Composable () -> Unit = {}
) {
    Row(
        modifier.fillMaxWidth().glassCard(selected = selected).focusHighlight().clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        leading()
        Text(text, color = Glass.TextPrimary, fontSize = 14.sp, maxLines = 1)
    }
}

/**
 * The whole row is the toggle target. Passing null to the Switch makes it display-only, so a click
 * is handled once.
 */
@Composable
private fun SettingSwitch(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().focusHighlight().toggleable(checked, onValueChange = onChange).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, Modifier.weight(1f), color = Glass.TextPrimary, fontSize = 14.sp)
        Switch(checked = checked, onCheckedChange = null)
    }
}

/** Mode resize video, urut konstanta AspectRatioFrameLayout.RESIZE_MODE_*. */
private val RESIZE_MODES = listOf("Fit", "Lebar", "Tinggi", "Penuh", "Zoom")

@Composable
private fun SettingsDialog(sources: List<PlaylistSource>, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        ImmersiveDialog()
        Column(Modifier.glassDialog().padding(20.dp).widthIn(max = 480.dp).verticalScroll(rememberScrollState())) {
            Text("Pengaturan", color = Glass.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            SettingSwitch("Mulai otomatis saat perangkat menyala", AppSettings.bootStart) { AppSettings.bootStart = it }
            SettingSwitch("Lanjutkan channel terakhir", AppSettings.resumeLast) { AppSettings.resumeLast = it }
            SettingSwitch("Urutkan favorit (A-Z)", AppSettings.sortFavorites) { AppSettings.sortFavorites = it }
            SettingSwitch("Urutkan kategori (A-Z)", AppSettings.sortCategory) { AppSettings.sortCategory = it }
            SettingSwitch("Urutkan channel (A-Z)", AppSettings.sortChannels) { AppSettings.sortChannels = it }
            SettingSwitch("Optimalkan prebuffer", AppSettings.optimizePrebuffer) { AppSettings.optimizePrebuffer = it }
            SettingSwitch("Matikan ganti channel dengan D-pad", AppSettings.disableDpadNav) { AppSettings.disableDpadNav = it }
            SettingSwitch("Balik arah D-pad", AppSettings.reverseDpad) { AppSettings.reverseDpad = it }
            // videoResizeMode bukan state Compose, jadi disalin ke state lokal.
            var resize by remember { mutableIntStateOf(AppSettings.videoResizeMode) }
            // Each press steps to the next mode and wraps, for example 4 to 0. A stored 7 shows
            // "Fit", and the next press gives 8 % 5 = 3.
            GlassButton(onClick = {
                resize = (resize + 1) % RESIZE_MODES.size
                AppSettings.videoResizeMode = resize
            }) { Text("Mode video: ${RESIZE_MODES.getOrElse(resize) { "Fit" }}") }
            Spacer(Modifier.height(8.dp))
            Text("Playlist", color = Glass.TextSecondary, fontSize = 13.sp)
            // Keyed by URL, the same key the enabled filter in HomeScreen uses.
            sources.forEach { s ->
                SettingSwitch(s.name, AppSettings.isPlaylistEnabled(s.url)) { AppSettings.setPlaylistEnabled(s.url, it) }
            }
            GlassButton(onClick = onDismiss) { Text("TUTUP") }
        }
    }
}

@Composable
private fun PinDialog(prompt: PinPrompt, activationCode: String, onDismiss: () -> Unit, onUnlocked: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var pin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // Shared by the keyboard Done action and the OK button, so both obey the same checks.
    fun submit() {
        // PIN kosong tidak dikirim.
        if (busy || pin.isBlank()) return
        // Blocks a second request while one is running, and switches the button label.
        busy = true
        scope.launch {
            // A CREATE prompt sends "create"; an ENTER prompt sends "check".
            val action = if (prompt.mode == PinMode.CREATE) "create" else "check"
            val r = SessionSync.pin(context, apiUrl, activationCode, action, pin)
            busy = false
            // On failure the field is cleared, so the next attempt starts empty.
            if (r.ok) onUnlocked() else {
                pin = ""
                message = pinMessage(r)
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        ImmersiveDialog()
        Column(Modifier.glassDialog().padding(24.dp).widthIn(max = 380.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                if (prompt.mode == PinMode.CREATE) "Buat PIN baru" else "Masukkan PIN",
                color = Glass.TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold
            )
            // Keeps digits only, at most six: typing "12a3456789" leaves "123456". The typed
            // digits are masked.
            OutlinedTextField(
                value = pin,
                onValueChange = { v -> pin = v.filter(Char::isDigit).take(6) },
                label = { Text("PIN (4-6 angka)") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedLabelColor = Color.White,
                    unfocusedLabelColor = Color.White.copy(alpha = .7f)
                )
            )
            message?.let { Text(it, color = Glass.Danger, fontSize = 13.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                GlassButton(onClick = ::submit, tint = Glass.AccentStrong) { Text(if (busy) "MEMERIKSA..." else "OK") }
                GlassButton(onClick = onDismiss) { Text("BATAL") }
            }
        }
    }
}
