/*
 * Data class for one vehicle: vehicleType, status and onlineStatus each pair a raw code with a
 * label string, while lastSeenAt, currentTripNo and missionDistanceLabel are plain strings that
 * are never parsed.
 */
package com.garnorex.driver

data class AdminVehicleItem(
    val id: Int,
    val vehicleCode: String,
    val plateNo: String,
    val displayName: String,
    val vehicleType: String,
    val vehicleTypeLabel: String,
    val status: String,
    val statusLabel: String,
    val onlineStatus: String,
    val onlineStatusLabel: String,
    val lastSeenAt: String,
    val currentTripNo: String,
    val missionDistanceLabel: String
)
