/*
 * Immutable record of one past trip, pairing raw codes with display labels, and keeping timestamps
 * as strings.
 */
package com.garnorex.driver

data class TripHistoryItem(
    val tripId: Int,
    val tripNo: String,
    val caseType: String,
    val caseTypeLabel: String,
    val status: String,
    val statusLabel: String,
    val pickupAddress: String,
    val destinationLabel: String,
    val scheduledPickupAt: String,
    val createdAt: String,
    val completedAt: String
)
