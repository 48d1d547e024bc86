package id.welnevio.v2026

/**
 * Names six media control actions; PlayerActivity maps keys to them.
 */
internal enum class MediaKind { PLAY, PAUSE, PREV, NEXT, REWIND, FORWARD }
