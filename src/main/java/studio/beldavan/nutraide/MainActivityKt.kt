/*
 * Bridges Kitchen state into Compose UI state: a pending error becomes a one-time snackbar, and
 * shared text or an import switches to page 1.
 */
package studio.beldavan.nutraide

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

private suspend fun showErrorSnackbar(vm: Kitchen, snack: SnackbarHostState, resources: Context) {
    val error = vm.error
    if (error.isNotEmpty()) {
        snack.showSnackbar(resources.getString(reason(error)))
        vm.clearError()
    }
}

private fun syncPage(vm: Kitchen, page: MutableIntState, shared: MutableState<String>) {
    if (vm.pendingText.isNotEmpty()) {
        page.intValue = 1
        shared.value = vm.pendingText
        // Clearing the text consumes it, so a later call does not copy it into shared again.
        vm.pendingText = ""
    }
    if (vm.imported != null) page.intValue = 1
}
