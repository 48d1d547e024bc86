/*
 * Keeps the app's user settings in one SharedPreferences file and mirrors them in memory so reads
 * never touch disk. Most flags and both URL sets sit in Compose mutable states, so UI that reads
 * these getters recomposes when a value changes. The resize mode, last URL and last source are
 * plain fields, so reading them does not trigger recomposition. init must run first to load saved
 * values. Every setter updates memory at once and then writes to disk asynchronously through
 * apply().
 */
package id.welnevio.v2026

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object AppSettings {

    /**
     * These two are public because the boot receiver reads this same file name and key, though it
     * spells them as string literals, so renaming either here would stop start-on-boot from seeing
     * the setting.
     */
    const val PREF_NAME = "WELNEVIO_PREF"
    const val KEY_BOOT_START = "SET_BOOT_START"
    private const val KEY_RESUME_LAST = "SET_RESUME_LAST"
    private const val KEY_SORT_FAV = "SET_SORT_FAV"
    private const val KEY_SORT_CAT = "SET_SORT_CAT"
    private const val KEY_SORT_CH = "SET_SORT_CH"
    private const val KEY_PREBUFFER = "SET_PREBUFFER"
    private const val KEY_DPAD_OFF = "SET_DPAD_OFF"
    private const val KEY_DPAD_REVERSE = "SET_DPAD_REVERSE"
    private const val KEY_RESIZE = "SET_VIDEO_RESIZE"
    private const val KEY_LAST_URL = "LAST_CHANNEL_URL"
    private const val KEY_LAST_SOURCE = "LAST_SOURCE_CODE"
    private const val KEY_FAVORITES = "SET_FAVORITES"
    private const val KEY_PLAYLIST_OFF = "SET_PLAYLIST_OFF"

    /**
     * Null until init runs; all writes use safe calls, so a change made before init stays in
     * memory only and is not saved.
     */
    private var prefs: SharedPreferences? = null

    private val bootStartState = mutableStateOf(false)
    private val resumeLastState = mutableStateOf(false)
    private val sortFavState = mutableStateOf(false)
    private val sortCatState = mutableStateOf(false)
    private val sortChState = mutableStateOf(false)
    private val prebufferState = mutableStateOf(false)
    private val dpadOffState = mutableStateOf(false)
    private val dpadReverseState = mutableStateOf(false)
    private val favoritesState = mutableStateOf<Set<String>>(emptySet())
    private val playlistOffState = mutableStateOf<Set<String>>(emptySet())
    private var resizeMode = 0

    /**
     * Held in memory only and never saved, so it is false whenever the process starts.
     */
    var resumePending = false

    private var lastUrl = ""
    private var lastSource = ""

    fun init(context: Context) {
        // Makes repeated init calls harmless: later calls do not reload from disk, so the
        // in-memory values remain the ones in use.
        if (prefs != null) return
        // The application context is used so this singleton never keeps an Activity alive.
        val p = context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        prefs = p
        bootStartState.value = p.getBoolean(KEY_BOOT_START, false)
        resumeLastState.value = p.getBoolean(KEY_RESUME_LAST, false)
        sortFavState.value = p.getBoolean(KEY_SORT_FAV, false)
        sortCatState.value = p.getBoolean(KEY_SORT_CAT, false)
        sortChState.value = p.getBoolean(KEY_SORT_CH, false)
        prebufferState.value = p.getBoolean(KEY_PREBUFFER, false)
        dpadOffState.value = p.getBoolean(KEY_DPAD_OFF, false)
        dpadReverseState.value = p.getBoolean(KEY_DPAD_REVERSE, false)
        // Copied into a new set so the state never shares the set instance held by
        // SharedPreferences; a missing key gives an empty set.
        favoritesState.value = p.getStringSet(KEY_FAVORITES, emptySet())?.toSet() ?: emptySet()
        playlistOffState.value = p.getStringSet(KEY_PLAYLIST_OFF, emptySet())?.toSet() ?: emptySet()
        resizeMode = p.getInt(KEY_RESIZE, 0)
        lastUrl = p.getString(KEY_LAST_URL, "") ?: ""
        lastSource = p.getString(KEY_LAST_SOURCE, "") ?: ""
    }

    /**
     * Memory is set first so the UI sees the change at once; the disk write finishes later in the
     * background.
     */
    private fun setBool(key: String, state: MutableState<Boolean>, value: Boolean) {
        state.value = value
        prefs?.edit()?.putBoolean(key, value)?.apply()
    }

    var bootStart: Boolean
        get() = bootStartState.value
        set(v) = setBool(KEY_BOOT_START, bootStartState, v)

    var resumeLast: Boolean
        get() = resumeLastState.value
        set(v) = setBool(KEY_RESUME_LAST, resumeLastState, v)

    var sortFavorites: Boolean
        get() = sortFavState.value
        set(v) = setBool(KEY_SORT_FAV, sortFavState, v)

    var sortCategory: Boolean
        get() = sortCatState.value
        set(v) = setBool(KEY_SORT_CAT, sortCatState, v)

    var sortChannels: Boolean
        get() = sortChState.value
        set(v) = setBool(KEY_SORT_CH, sortChState, v)

    var optimizePrebuffer: Boolean
        get() = prebufferState.value
        set(v) = setBool(KEY_PREBUFFER, prebufferState, v)

    var disableDpadNav: Boolean
        get() = dpadOffState.value
        set(v) = setBool(KEY_DPAD_OFF, dpadOffState, v)

    var reverseDpad: Boolean
        get() = dpadReverseState.value
        set(v) = setBool(KEY_DPAD_REVERSE, dpadReverseState, v)

    var videoResizeMode: Int
        get() = resizeMode
        set(v) {
            resizeMode = v
            prefs?.edit()?.putInt(KEY_RESIZE, v)?.apply()
        }

    var lastChannelUrl: String
        get() = lastUrl
        set(v) {
            lastUrl = v
            prefs?.edit()?.putString(KEY_LAST_URL, v)?.apply()
        }

    var lastSourceCode: String
        get() = lastSource
        set(v) {
            lastSource = v
            prefs?.edit()?.putString(KEY_LAST_SOURCE, v)?.apply()
        }

    val favorites: Set<String> get() = favoritesState.value

    fun isFavorite(url: String): Boolean = favoritesState.value.contains(url)

    fun toggleFavorite(url: String): Boolean {
        // A fresh copy is built and then assigned, so the state gets a new object and observers
        // see the change. For example, with {a}, toggling b gives {a, b} and returns true, and
        // toggling a after that gives {b} and returns false.
        val now = favoritesState.value.toMutableSet()
        val isFav = if (now.contains(url)) {
            now.remove(url)
            false
        } else {
            now.add(url)
            true
        }
        favoritesState.value = now
        // The set is copied again so the saved set is a separate object from the one held in
        // state.
        prefs?.edit()?.putStringSet(KEY_FAVORITES, HashSet(now))?.apply()
        return isFav
    }

    val disabledPlaylists: Set<String> get() = playlistOffState.value

    /**
     * Only disabled URLs are stored, so a playlist never seen before counts as enabled, and an
     * empty set means every playlist is on.
     */
    fun isPlaylistEnabled(url: String): Boolean = !playlistOffState.value.contains(url)

    fun setPlaylistEnabled(url: String, enabled: Boolean) {
        val now = playlistOffState.value.toMutableSet()
        // Adding a URL that is already present, or removing one that is absent, changes nothing,
        // but the set is still reassigned and saved.
        if (enabled) now.remove(url) else now.add(url)
        playlistOffState.value = now
        prefs?.edit()?.putStringSet(KEY_PLAYLIST_OFF, HashSet(now))?.apply()
    }
}
