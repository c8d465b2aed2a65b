/*
 * Names a bus stop and places it at a latitude-longitude position.
 */
package com.example.somoslineas

import com.google.android.gms.maps.model.LatLng

data class BusStop(
    val name: String,
    val position: LatLng,
)
