/*
 * Lists the KMZ files in the app's "lines" asset folder as tappable rows. Tapping a row passes
 * that file's asset path to the caller's callback. The listing is built once and kept across
 * recompositions.
 */
package com.example.somoslineas.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun BusLineList(onLineSelected: (String) -> Unit) {
    val context = LocalContext.current
    // Matching ".kmz" ignores case, and the names are sorted before the folder prefix is added. If
    // the folder can't be listed, the list is empty and no rows are shown.
    val kmzFiles = remember {
        context.assets.list("lines")
            ?.filter { it.endsWith(".kmz", true) }
            ?.sorted()
            ?.map { "lines/$it" } ?: emptyList()
    }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(kmzFiles.size) { index ->
            val fullPath = kmzFiles[index]
            // For example, "lines/12A.kmz" is labelled "12A", while the full path is what the
            // callback receives.
            val lineLabel = fullPath.substringAfterLast("/").removeSuffix(".kmz")

            Text(
                text = lineLabel,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onLineSelected(fullPath) }
                    .padding(16.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
