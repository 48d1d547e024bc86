package id.welnevio.v2026

/**
 * Names six media control actions, visible only inside this file.
 */
private enum class MediaKind { PLAY, PAUSE, PREV, NEXT, REWIND, FORWARD }
