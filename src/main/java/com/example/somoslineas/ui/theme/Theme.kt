/*
 * Wraps content in the default Material 3 theme with no custom colours or type.
 */
package com.example.somoslineas.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun SomosLineasTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
