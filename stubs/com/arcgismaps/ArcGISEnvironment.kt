// Stand-in for the ArcGIS Maps SDK for Kotlin (a map engine and renderer, not served here): the
// environment only keeps the API key that the app sets.
package com.arcgismaps

object ArcGISEnvironment {
    var apiKey: ApiKey? = null
}

class ApiKey private constructor(val value: String) {
    companion object {
        fun create(value: String) = ApiKey(value)
    }
}
