/*
 * Hosts the Compose UI over the Kitchen view model and drives syncing from the lifecycle. A
 * network callback and a one-minute loop run only between onStart and onStop, and onResume adds
 * one immediate sync. Before any resources load, attachBaseContext picks French or English from
 * the saved setting; changeLanguage saves a new choice and recreates the activity so that step
 * runs again. ACTION_SEND intents, at first launch or through onNewIntent, reach the view model as
 * text or a content image.
 */
package studio.beldavan.nutraide

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.lifecycleScope

import java.util.Locale

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import studio.beldavan.updater.CamilleUpdater

/** Single activity, all in Compose; state lives in [Kitchen]. The language
 *  is decided before drawing anything: the context is wrapped with the
 *  chosen locale. */
class MainActivity : ComponentActivity() {

    /**
     * viewModels() keeps the Kitchen in the activity's ViewModelStore, so it survives recreate()
     * and rotation.
     */
    private val vm: Kitchen by viewModels()

    // Periodic sync while the activity is started: launched in onStart,
    // cancelled in onStop.
    private var foregroundCheck: Job? = null

    // Syncs whenever a default network becomes available.
    private val networkChanges = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Network callbacks arrive off the main thread, so the sync is posted to the UI
            // thread.
            runOnUiThread { vm.synchronize() }
        }
    }

    override fun attachBaseContext(base: Context) {
        // Runs before onCreate, so the view model isn't usable yet; the setting is read directly
        // and the Store closed by use.
        val pref = Store(base).use { it.setting("language") }
        // An empty setting falls back to the device's first locale, so a device in fr-CA gives fr
        // and any other language gives English.
        val lang = pref.ifEmpty { base.resources.configuration.locales[0].language }
        val locale = if (lang == "fr") Locale.FRENCH else Locale.ENGLISH
        val config = Configuration().apply { setLocale(locale) }
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(plannerCocoa.toArgb()),
        )
        setContent {
            App(vm, onLanguage = ::changeLanguage, onCheckUpdates = { CamilleUpdater.checkNow(this) })
        }
        if (savedInstanceState == null) {
            receive(intent) // only the first time: no duplicate if rotated
        }
    }

    /** Switches the language and recreates the activity so the resources
     *  are reloaded; does nothing if the language is unchanged. */
    private fun changeLanguage(lang: String) {
        if (vm.lang == lang) return
        vm.language(lang)
        recreate()
    }

    override fun onStart() {
        super.onStart()
        val cm = getSystemService(ConnectivityManager::class.java)
        // Paired with the unregister in onStop, so registration matches the started state.
        cm.registerDefaultNetworkCallback(networkChanges)
        // Syncs every minute until cancelled in onStop.
        foregroundCheck = lifecycleScope.launch {
            while (true) {
                // The delay comes first, so the loop's first sync is a minute after start;
                // onResume covers the immediate one.
                delay(60_000L)
                vm.synchronize()
            }
        }
    }

    override fun onStop() {
        foregroundCheck?.cancel()
        getSystemService(ConnectivityManager::class.java)
            .unregisterNetworkCallback(networkChanges)
        super.onStop()
    }

    // Sync on every return to the foreground.
    override fun onResume() {
        super.onResume()
        vm.synchronize()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent() calls see the newest share.
        setIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent?) {
        // Shared text or a shared image from a content URI.
        if (intent?.action != Intent.ACTION_SEND) return
        when {
            intent.type == "text/plain" -> {
                val raw = intent.getStringExtra(Intent.EXTRA_TEXT).orEmpty()
                vm.setPendingText(raw.take(40_000)) // cap the shared text length
            }
            intent.type?.startsWith("image/") == true -> {
                // Only content URIs are imported; any other scheme is ignored without feedback.
                intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                    ?.takeIf { it.scheme == "content" }
                    ?.let { vm.importPhoto(it) }
            }
        }
    }
}
