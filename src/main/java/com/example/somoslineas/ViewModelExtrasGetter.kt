package com.example.somoslineas

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * ViewModelExtrasGetter proporciona acceso a extras adicionales para la creación de ViewModel.
 */
private class ViewModelExtrasGetter(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity
) : () -> CreationExtras {
    override fun invoke(): CreationExtras {
        // A caller-supplied producer wins; without one, the activity's default creation extras are
        // used.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
