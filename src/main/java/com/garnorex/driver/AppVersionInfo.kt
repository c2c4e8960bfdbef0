/*
 * Holds update metadata: latest and minimum required versions, download URL, notes and a force
 * flag.
 */
package com.garnorex.driver

data class AppVersionInfo(
    val latestVersionCode: Int,
    val latestVersionName: String,
    val minRequiredVersionCode: Int,
    val apkUrl: String,
    val releaseNotes: String,
    val forceUpdate: Boolean,
)
