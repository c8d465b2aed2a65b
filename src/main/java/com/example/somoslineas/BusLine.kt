/*
 * Pairs a bus line name with an integer resource identifier.
 */
package com.example.somoslineas

data class BusLine(
    val name: String,
    val resourceId: Int
)
