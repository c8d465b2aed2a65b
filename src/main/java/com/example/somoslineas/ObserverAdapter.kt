/*
 * Wraps a lambda as a lifecycle Observer whose equality and hash code follow the wrapped function,
 * so two adapters around the same function instance count as one observer.
 */
package com.example.somoslineas

import androidx.lifecycle.Observer

/**
 * Adaptador para convertir cualquier función lambda en un `Observer<T>`.
 */
private class ObserverAdapter<T>(private val function: (T) -> Unit) : Observer<T> {
    override fun onChanged(value: T) = function(value)

    override fun equals(other: Any?): Boolean {
        if (other !is ObserverAdapter<*>) {
            return false
        }
        return this.function == other.function
    }

    override fun hashCode(): Int {
        return function.hashCode()
    }
}
