package com.example.somoslineas

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

/**
 * ViewModelStoreGetter proporciona acceso al `ViewModelStore` de la actividad.
 */
private class ViewModelStoreGetter(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    /**
     * Fetched per call; the activity's store outlives configuration changes, keeping its
     * ViewModels.
     */
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }
}
