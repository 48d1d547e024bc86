package id.welnevio.v2026

import okhttp3.OkHttpClient

/** Returns the builder unchanged. */
fun OkHttpClient.Builder.trustIsrgRootOnOldAndroid(): OkHttpClient.Builder = apply {
}
