/*
 * Holds the ArcGIS API key as a compile-time string constant.
 */
package com.example.somoslineas

const val arcGisApiKey: String =
    "YOUR_ARCGIS_API_KEY"
