package com.garnorex.driver

/**
 * The signed-in account as the server reports it; role is "admin", "dispatcher" or "driver".
 */
data class UserProfile(
    val userName: String,
    val role: String
)
