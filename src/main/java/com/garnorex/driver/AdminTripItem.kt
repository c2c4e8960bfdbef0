/*
 * Data class for one trip: caseType and status each hold a raw code with a matching label string,
 * and createdAt stays an unparsed string.
 */
package com.garnorex.driver

data class AdminTripItem(
    val id: Int,
    val tripNo: String,
    val caseType: String,
    val caseTypeLabel: String,
    val status: String,
    val statusLabel: String,
    val customerName: String,
    val customerPhone: String,
    val pickupAddress: String,
    val destinationLabel: String,
    val createdAt: String
)
