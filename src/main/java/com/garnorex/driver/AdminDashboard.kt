/*
 * Read-only value grouping a user's name and role, string-keyed counts, pending trips, vehicles
 * and string-keyed links.
 */
package com.garnorex.driver

data class AdminDashboard(
    val userName: String,
    val role: String,
    val counts: Map<String, Int>,
    val pendingTrips: List<AdminTripItem>,
    val vehicles: List<AdminVehicleItem>,
    val links: Map<String, String>
)
