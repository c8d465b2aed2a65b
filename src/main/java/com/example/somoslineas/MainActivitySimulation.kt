/*
 * Replays a route point by point as simulated locations, passing each one to the bus position
 * update and to the view model, then stops the simulation. Each step waits 1000 ms divided by
 * simulationSpeedMultiplier, so a multiplier of 2 gives 500 ms per point.
 */
package com.example.somoslineas

import android.location.Location

import com.google.android.gms.maps.model.LatLng

import kotlinx.coroutines.delay

internal suspend fun MainActivity.runSimulation(route: List<LatLng>) {
    route.forEachIndexed { index, point ->
        val simulatedLocation = Location("simulated").apply {
            latitude = point.latitude
            longitude = point.longitude
            speed = 11f  // 11 m/s ≈ 40 km/h
            // The heading faces the next point; the last point has no successor, so it reuses
            // lastValidBearing.
            bearing = if (index < route.size - 1) {
                calculateBearing(point, route[index + 1])
            } else {
                lastValidBearing
            }
        }
        updateBusPosition(simulatedLocation, true)
        viewModel.updatePosition(simulatedLocation)
        // Retardo base de 1000 ms, dividido por el multiplicador de velocidad.
        delay(1000L / simulationSpeedMultiplier)
    }
    // Reached only after every point is replayed; cancelling the coroutine during delay skips it.
    stopSimulation()
}
