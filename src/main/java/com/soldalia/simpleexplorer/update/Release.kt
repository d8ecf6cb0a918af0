package com.soldalia.simpleexplorer.update

/** A published version, as the release file at [com.soldalia.simpleexplorer.BuildConfig.UPDATE_URL] describes it. */
data class Release(
    val versionCode: Int,
    val versionName: String,
    val notes: String,
    val apkUrl: String,
)
