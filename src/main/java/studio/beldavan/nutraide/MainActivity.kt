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
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.BarChart
import androidx.compose.material.icons.outlined.CalendarToday
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.ShoppingBasket
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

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
    private var periodicSync: Job? = null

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
        // Applied as an override, so the activity stays its base context's outer context (printing
        // needs that).
        super.attachBaseContext(base)
        applyOverrideConfiguration(config)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(plannerCocoa.toArgb()),
        )
        setContent {
            App(vm, changeLanguage = ::changeLanguage, checkForUpdates = { CamilleUpdater.checkNow(this) })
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
        periodicSync = lifecycleScope.launch {
            while (true) {
                // The delay comes first, so the loop's first sync is a minute after start;
                // onResume covers the immediate one.
                delay(60_000L)
                vm.synchronize()
            }
        }
    }

    override fun onStop() {
        periodicSync?.cancel()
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
                vm.pendingText = raw.take(40_000) // cap the shared text length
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

/*
 * Builds the app's Compose shell: a locale-bound string context, a light theme, a top bar with
 * sync status, a five-tab bottom navigation, and the screen for the chosen tab, plus shared
 * widgets and label lookups. App builds a configuration context for the Kitchen's locale and
 * provides it through CopyContext, so every t() call beneath it resolves strings in that language
 * rather than the device's. Tab, week, search query and planner scroll position are held in App
 * and passed down to the screens. Error codes from the Kitchen go through reason() to a string and
 * appear as snackbars, and the label helpers map stored keys to string resources.
 */
/**
 * There is no default, so reading this outside App's provider throws; t() and every composable
 * that calls it must run inside App's content.
 */
val CopyContext = staticCompositionLocalOf<Context> { error("No strings context") }
/** App's snackbar state, shown inside each Sheet too, so errors are seen over an open sheet. */
val ErrorSnackbar = staticCompositionLocalOf<SnackbarHostState> { error("No snackbar") }
/**
 * Used as both the background and the surface colour of the scheme below.
 */
val paper = plannerIvory
/**
 * Only a light scheme exists, and App applies it whatever the system dark-mode setting is.
 */
private val theme = lightColorScheme(
    primary = plannerCocoa,
    onPrimary = plannerIvory,
    primaryContainer = plannerApricot,
    onPrimaryContainer = plannerCocoa,
    secondary = Color(0xff6d5134),
    secondaryContainer = plannerBeige,
    onSecondaryContainer = plannerCocoa,
    tertiary = plannerOrange,
    background = paper,
    onBackground = plannerCocoa,
    surface = paper,
    onSurface = plannerCocoa,
    onSurfaceVariant = Color(0xff684e40),
    outlineVariant = Color(0xffd7beab),
    surfaceContainer = plannerBeige,
)

/**
 * changeLanguage and checkForUpdates are only handed on to the settings tab.
 */
@Composable
fun App(
    vm: Kitchen,
    changeLanguage: (String) -> Unit,
    checkForUpdates: () -> Unit,
) {
    val context = LocalContext.current
    // Strings are resolved through a context configured for the chosen language.
    val languageContext = remember(context, vm.locale) {
        // The current configuration is copied before the locale is set, so the host context's own
        // configuration is left alone; keyed on context and locale, this is rebuilt only when one
        // of them changes.
        Configuration(context.resources.configuration).also { it.setLocale(vm.locale) }
            .let(context::createConfigurationContext)
    }
    // A tab's index in this list is the value stored in tab and matched by the when below, so
    // reordering the list changes which screen each button opens.
    val tabs = listOf(
        R.string.planner to Icons.Outlined.CalendarToday,
        R.string.recipes to Icons.Outlined.MenuBook,
        R.string.groceries to Icons.Outlined.ShoppingBasket,
        R.string.nutrition to Icons.Outlined.BarChart,
        R.string.settings to Icons.Outlined.Settings,
    )
    // Survives recreation; index 0 is the planner, which is also where back navigation returns.
    val page = rememberSaveable { mutableIntStateOf(0) }
    var tab by page
    // Held as LocalDate.toString() text, which rememberSaveable can store as a plain String;
    // PlannerScreen receives it and writes it back through the callback.
    var week by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    // Hoisted here because PlannerScreen leaves composition when another tab is shown, so the
    // planner keeps its scroll position across tab switches.
    val listState = rememberLazyListState()
    // Only cleared, never set here: by incoming shared or imported content and by the callback
    // given to RecipesScreen.
    var query by rememberSaveable { mutableStateOf("") }
    // Text shared to the app, handed to the recipes tab's import.
    val shared = rememberSaveable { mutableStateOf("") }
    val snackbar = remember { SnackbarHostState() }
    CompositionLocalProvider(CopyContext provides languageContext, ErrorSnackbar provides snackbar) {
        MaterialTheme(colorScheme = theme) {
            // A new code relaunches the effect and cancels any snackbar still showing for the old
            // one; each code shows once and is then cleared, so the same code can show again.
            LaunchedEffect(vm.error) { showErrorSnackbar(vm, snackbar, languageContext) }
            LaunchedEffect(vm.pendingText, vm.imported) {
                // Shared or imported content opens the recipes tab.
                if (vm.pendingText.isNotEmpty() || vm.imported != null) {
                    // Clearing the search first means the recipes tab opens unfiltered.
                    query = ""
                    showShared(vm, page, shared)
                }
            }
            // Back from any other tab returns to the planner; on tab 0 the handler is disabled, so
            // back reaches the system.
            BackHandler(enabled = tab != 0) { tab = 0 }
            Scaffold(
                bottomBar = {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surfaceContainer) {
                        // The icon's content description and the label both go through t(), so
                        // they follow the chosen language.
                        tabs.forEachIndexed { index, item ->
                            NavigationBarItem(
                                selected = tab == index,
                                onClick = { tab = index },
                                icon = { Icon(item.second, t(item.first)) },
                                label = { Text(t(item.first), fontSize = 10.sp, maxLines = 1) },
                                alwaysShowLabel = true,
                                colors = NavigationBarItemDefaults.colors(indicatorColor = plannerApricot),
                            )
                        }
                    }
                },
                snackbarHost = { SnackbarHost(snackbar) },
                contentWindowInsets = WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
            ) { pad ->
                Column(Modifier.fillMaxSize().padding(pad)) {
                    // The background is applied before statusBarsPadding, so the bar's colour
                    // extends under the status bar; the Scaffold's insets leave out the top side
                    // for this reason.
                    Row(
                        Modifier.fillMaxWidth().background(plannerCocoa).statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
                        Arrangement.spacedBy(12.dp),
                        Alignment.CenterVertically,
                    ) {
                        // The app name is literal and is never translated.
                        Text("NutrAide", Modifier.weight(1f), color = plannerIvory, fontFamily = plannerDisplay, fontSize = 22.sp)
                        Status(vm, plannerIvory)
                    }
                    HorizontalDivider()
                    // Until the Kitchen reports ready, only a spinner is composed and no tab
                    // screen is created.
                    if (!vm.ready) Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
                    else when (tab) {
                        // The planner's last callback jumps straight to the nutrition tab, index
                        // 3.
                        0 -> PlannerScreen(vm, week, { week = it }, listState, { tab = 3 })
                        1 -> RecipesScreen(vm, query, shared) { query = "" }
                        2 -> GroceriesScreen(vm)
                        3 -> NutritionScreen(vm)
                        4 -> HouseholdScreen(vm, changeLanguage, checkForUpdates)
                    }
                }
            }
        }
    }
}

/**
 * Looks strings up through CopyContext instead of LocalContext, so they follow the in-app
 * language; args fill the resource's format placeholders as Context.getString does.
 */
@Composable fun t(key: Int, vararg args: Any): String = CopyContext.current.getString(key, *args)

@Composable
fun WeekSwitcher(vm: Kitchen, modifier: Modifier = Modifier.fillMaxWidth(), compact: Boolean = false) {
    // The range covers seven days from the Kitchen's week start: when both ends fall in the same
    // year, only the end shows the year, and compact mode drops it too; a range across a year
    // boundary shows the year on both ends.
    val fmt = DateTimeFormatter.ofPattern("d MMM", vm.locale)
    val end = vm.week.plusDays(6)
    val startLabel = buildString {
        append(vm.week.format(fmt))
        if (vm.week.year != end.year) append(" ").append(vm.week.year)
    }
    val endLabel = buildString {
        append(end.format(fmt))
        if (!compact || vm.week.year != end.year) append(" ").append(end.year)
    }
    Row(modifier, Arrangement.SpaceBetween, Alignment.CenterVertically) {
        // changeWeek takes a day offset, so the two buttons move back or forward exactly one week.
        IconButton({ vm.changeWeek(-7) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }
        Text("$startLabel \u2013 $endLabel", Modifier.weight(1f), textAlign = TextAlign.Center, style = if (compact) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium)
        IconButton({ vm.changeWeek(7) }) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }
    }
}

@Composable
fun Heading(text: String) {
    Text(text, fontFamily = FontFamily.Serif, fontWeight = FontWeight.Medium, fontSize = 32.sp, lineHeight = 38.sp)
}

@Composable
fun Subheading(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
}

@Composable
fun Input(value: String, change: (String) -> Unit, label: String, modifier: Modifier = Modifier.fillMaxWidth(), single: Boolean = true, secret: Boolean = false) {
    // A caller-supplied modifier replaces the full-width default instead of adding to it.
    OutlinedTextField(value, change, modifier, label = { Text(label) }, singleLine = single, visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None)
}

@Composable
fun Status(vm: Kitchen, color: Color = MaterialTheme.colorScheme.primary) {
    // This when has no else branch, so adding a SyncState value will not compile until it is
    // mapped here.
    Text(
        t(when (vm.state) { SyncState.Local -> R.string.local; SyncState.Pending -> R.string.pending; SyncState.Syncing -> R.string.syncing; SyncState.Confirmed -> R.string.confirmed; SyncState.Offline -> R.string.offline }),
        color = color,
        style = MaterialTheme.typography.labelMedium,
    )
}
/**
 * Any unknown slot key, including an empty one, is labelled as dinner.
 */
@JvmName("slotLabelOf")
fun String.slotLabel() = slotLabel(this)

fun slotLabel(slot: String) = when (slot) { "breakfast" -> R.string.breakfast; "lunch" -> R.string.lunch; "snack" -> R.string.snack; "any" -> R.string.any_meal; else -> R.string.dinner }
/**
 * Any diet other than the two named ones is labelled gluten-free.
 */
fun dietLabel(diet: String) = when (diet) { "vegan" -> R.string.vegan; "vegetarian" -> R.string.vegetarian; else -> R.string.gluten_free }
/**
 * Any group other than the two named ones is labelled as adult_m.
 */
fun groupLabel(group: String) = when (group) { "adultF" -> R.string.adult_f; "adultFHighIron" -> R.string.adult_iron; else -> R.string.adult_m }

@Composable
@JvmName("nameOf")
fun JSONObject.name(): String = name(this)

/** Shown name of a unit key; other units are shown as they are written. */
@Composable
fun unitName(unit: String): String = when (unit) { "tsp" -> t(R.string.tsp); "tbsp" -> t(R.string.tbsp); "piece" -> t(R.string.piece); else -> unit }

@Composable
@JvmName("unitNameOf")
fun String.unitName(): String = unitName(this)

/** A full-screen dialog with a close button and a title over scrolling content. */
@Composable
fun Sheet(title: String, close: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(close, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize(), color = paper) {
            Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(close, content = ComposableSingletonsEditors.closeIcon)
                    Subheading(title)
                }
                content()
            }
            SnackbarHost(ErrorSnackbar.current, Modifier.wrapContentSize(Alignment.BottomCenter))
        }
    }
}

@Composable
fun Sheet(close: () -> Unit, content: @Composable ColumnScope.() -> Unit) = Sheet("", close, content)

/** A labelled choice among [options] (value to label), shown as a button that opens a menu. */
@Composable
fun Choose(label: String, value: String, options: List<Pair<String, String>>, choose: (String) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Column {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Box {
            OutlinedButton({ open = true }) { Text(options.firstOrNull { it.first == value }?.second ?: value) }
            DropdownMenu(open, { open = false }) {
                options.forEach { (key, text) -> DropdownMenuItem({ Text(text) }, { open = false; choose(key) }) }
            }
        }
    }
}

// The untouched default adult is shown under a translated name.
@Composable
fun name(adult: JSONObject): String = if (adult.optString("id") == "adult-default-0001" && adult.optString("name") == "Adult 1") t(R.string.adult_one) else adult.optString("name")

/**
 * Uses the locale's separators with at most two fraction digits and no trailing zeros: in an
 * English locale, 3.0 gives "3" and 1234.567 gives "1,234.57".
 */
@JvmName("formatIn")
fun Double.format(locale: Locale): String = format(this, locale)

fun format(n: Double, locale: Locale): String = NumberFormat.getNumberInstance(locale).apply { maximumFractionDigits = 2 }.format(n)
/**
 * The three photo-storage codes share one message, and any unrecognised code falls back to the
 * generic error.
 */
fun reason(code: String): Int = when (code) {
    "load_failed" -> R.string.load_failed
    "save_failed" -> R.string.save_failed
    "invalid_batch" -> R.string.invalid_batch
    "pair_failed" -> R.string.pair_failed
    "diet_mismatch" -> R.string.diet_mismatch
    "link_failed" -> R.string.link_failed
    "need_pair" -> R.string.need_pair
    "missing_recipe" -> R.string.unavailable
    "no_eligible_recipe" -> R.string.no_eligible
    "plan_failed" -> R.string.plan_failed
    "photo_failed" -> R.string.photo_failed
    "recipe_photo_storage", "recipe_photos_unavailable", "recipe_photo_busy" -> R.string.recipe_photo_storage
    "recipe_photo_pair" -> R.string.recipe_photo_pair
    "recipe_photo_size" -> R.string.recipe_photo_size
    "recipe_photo_invalid" -> R.string.recipe_photo_invalid
    "invite_failed" -> R.string.invite_failed
    else -> R.string.generic_error
}

/*
 * Bridges Kitchen state into Compose UI state: a pending error becomes a one-time snackbar, and
 * shared text or an import switches to page 1.
 */
private suspend fun showErrorSnackbar(vm: Kitchen, snack: SnackbarHostState, context: Context) {
    val error = vm.error
    if (error.isNotEmpty()) {
        snack.showSnackbar(context.getString(reason(error)))
        vm.clearError()
    }
}

private fun showShared(vm: Kitchen, page: MutableIntState, shared: MutableState<String>) {
    if (vm.pendingText.isNotEmpty()) {
        page.intValue = 1
        shared.value = vm.pendingText
        // Clearing the text consumes it, so a later call does not copy it into shared again.
        vm.pendingText = ""
    }
    if (vm.imported != null) page.intValue = 1
}
