/*
 * Provides CreationExtras lazily, as a function object invoked whenever extras are needed.
 */
package studio.beldavan.nutraide

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Extras with which the ViewModel is created: those of [extrasProducer]
 * if it gives any, otherwise the activity's default ones.
 */
private class ViewModelExtras(
    private val extrasProducer: (() -> CreationExtras)?,
    private val activity: ComponentActivity,
) : (() -> CreationExtras) {
    override fun invoke(): CreationExtras {
        // The fallback is reached only when no producer was given, since the producer returns a
        // non-null value.
        return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
    }
}
