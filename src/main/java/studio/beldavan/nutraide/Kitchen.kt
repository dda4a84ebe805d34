/*
 * Keeps the state behind a meal-planning screen: the food catalogue, starter and saved recipes,
 * household adults, the slots and grocery lines of the displayed week, and synchronisation with a
 * paired server. Startup loads everything on the IO dispatcher, marks the model ready, analyses
 * the week and syncs if a session exists. Edits go through persist, which writes under the store
 * lock, swaps in a fresh projection and, when connected, schedules a debounced sync that pushes
 * batches, refreshes records and re-analyses. Each analysis is tagged with the revision counter,
 * so results started before a week change or edit are dropped. Network calls share one HTTPS POST
 * helper, and the top-level extensions build batch plans on top of saveNotebookItems.
 */
package studio.beldavan.nutraide

import android.app.Application
import android.content.res.Resources
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mobile.Mobile
import mobile.Replica
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local while unpaired, Pending after a paired edit, Syncing during sync or pairing, Confirmed
 * when a sync ends with nothing pending on either side, Offline when a sync throws.
 */
enum class SyncState { Local, Pending, Syncing, Confirmed, Offline }

/** Record id of one meal slot of a week. */
fun slotId(week: String, day: Int, slot: String) = "slot:$week:$day:$slot"

/** Monday of the current week. */
fun monday(): LocalDate = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

/** The adult used until the household saves one of its own. */
fun defaultAdult(): JSONObject = json(
    "id" to "adult-default-0001", "name" to "Adult 1", "age" to 30, "weight" to 70, "group" to "adultM",
    "autoEnergy" to true, "energy" to 2000, "diets" to JSONArray(),
)

/**
 * Holds the kitchen state: catalogue, local records, the weekly plan and
 * synchronisation with a paired server.
 */
class Kitchen(app: Application) : AndroidViewModel(app) {
    internal val store = Store(app)
    // Filled once by the startup load; food() looks names up in its byId map.
    var catalog by mutableStateOf(Catalogue(listOf(), mapOf()))
        private set
    var starter by mutableStateOf<List<JSONObject>>(listOf())
        private set
    // Always replaced whole, never changed in place, so Compose readers see every update.
    var records by mutableStateOf(Projection(listOf(), listOf()))
        private set

    /** Links between recipes are resolved only when a method step references another recipe. */
    val recipes by derivedStateOf {
        // Starter recipes come first, followed by the fields of every saved recipe record.
        val result = starter + records.items.filter { it.kind == "recipe" }.map { it.fields }
        // The native link resolution runs only when some method step carries a recipeId; otherwise
        // the combined list is returned unchanged.
        if (result.any { recipe -> objects(array(recipe, "method")).any { it.has("recipeId") } }) {
            objects(JSONArray(Mobile.resolveRecipeLinks(array(result).toString())))
        } else {
            result
        }
    }
    var week by mutableStateOf(monday())
        private set
    // The last plan result for the displayed week; emptied when the week changes so an old report
    // is never shown against a new week.
    var report by mutableStateOf(JSONObject())
        private set
    var state by mutableStateOf(SyncState.Local)
        private set
    // Stays false if the startup load fails, which keeps analyze and synchronize inert.
    var ready by mutableStateOf(false)
        private set

    // Cleared only by the analysis generation that is still current.
    var working by mutableStateOf(false)
        private set
    // Holds an error code; the empty string means there is no error to show.
    var error by mutableStateOf("")
        private set
    var lang by mutableStateOf(store.setting("language"))
        private set

    /** Blank follows the device language. */
    fun language(value: String) { lang = value; store.set("language", value) }
    // An explicit "en" gives English even on a French device; only a blank setting defers to the
    // first system locale.
    val french: Boolean get() = lang == "fr" ||
        lang.isEmpty() && Resources.getSystem().configuration.locales[0].language == "fr"
    val locale: Locale get() = if (french) Locale.FRENCH else Locale.ENGLISH
    fun label(en: String, fr: String): String = if (french) fr else en
    // In French a blank titleFr falls back to the English title.
    fun title(recipe: JSONObject): String =
        if (french) recipe.optString("titleFr").ifBlank { recipe.optString("title") }
        else recipe.optString("title")
    // Unknown ids are shown as the raw id.
    fun food(id: String): String = catalog.byId[id]
        ?.optString(if (french) "fr" else "en") ?: id
    fun clearError() { error = "" }
    fun notifyError(code: String) { error = code }

    // Base server address set by connect after trimming; the photo calls post to it.
    var origin by mutableStateOf(store.setting("origin")); private set
    // Starts true whenever a session setting is stored; connect later sets it from whether a token
    // was returned.
    var connected by mutableStateOf(store.setting("session").isNotEmpty()); private set
    /** Invitation created for another device. */
    var invite by mutableStateOf("")
    // Set to the result of key() when connect redeems a code.
    var pairingCode by mutableStateOf("")
    // The pending debounced sync; each new schedule cancels the previous one.
    private var scheduled: Job? = null
    // Never empty: with no saved adult the default adult stands in.
    val adults
        get() = records.items.filter { it.kind == "adult" }.map { it.fields }
            .ifEmpty { listOf(defaultAdult()) }
    // Bumped by every action that invalidates a running analysis; a completion applies its result
    // only if the value is still the one it started with.
    private var revision = 0L
    // Serialises store writes with the sync steps that read or replace records, so a batch is
    // never taken while a save is half done.
    private val lock = Mutex()
    // Allows one sync or pairing at a time; callers check isLocked first and return instead of
    // queueing.
    private val syncLock = Mutex()

    private var calculation: Job? = null
    // Opened lazily by engine() and closed in onCleared.
    private var replica: Replica? = null

    init {
        viewModelScope.launch {
            try {
                // Catalogue, starter recipes and records are loaded together off the main thread
                // and assigned back on the view model scope.
                val loaded = withContext(Dispatchers.IO) { loadCatalog() }
                catalog = loaded.first
                starter = loaded.second
                records = loaded.third
                ready = true
                analyze()
                // Sync runs only after ready is set, because synchronize returns early before
                // then.
                if (connected) synchronize()
            } catch (_: Exception) {
                notifyError("load_failed")
            }
        }
    }

    // The week field is compared with the ISO text of the displayed Monday.
    val meals get() = records.items.filter {
        it.kind == "slot" && it.fields.optString("week") == week.toString()
    }.map { it.fields }

    fun changeWeek(days: Long) {
        // The revision is bumped and the job cancelled before week changes, so an analysis already
        // past planJSON cannot write its report onto the new week.
        revision++
        calculation?.cancel()
        week = week.plusDays(days)
        report = JSONObject()
        analyze()
    }

    // Draft recipes are left out, and each recipe is copied with only the listed keys that exist.
    private fun request(action: String, day: Int, slot: String) = json(
        "action" to action, "week" to week.toString(),
        "recipes" to array(
            recipes.filterNot { it.optBoolean("draft") }
                .map { JSONObject(it, arrayOf("id", "title", "slot", "yield", "lines")) },
        ),
        "adults" to array(adults), "meals" to array(meals),
        "day" to day, "slot" to slot,
    ).toString()

    /**
     * Runs the analysis off the main thread and, for plan actions, persists the
     * planned meals of the displayed week. Completions check the revision so a
     * quick week change cannot attach an obsolete report to the new week.
     */
    fun analyze(action: String = "analyze", day: Int = 0, slot: String = "dinner") {
        calculation?.cancel()
        if (!ready) return
        // This call's generation; any later edit, week change or analysis makes it stale.
        val generation = ++revision
        val request = request(action, day, slot)
        // Captured so a plan is saved under the week it was computed for.
        val displayedWeek = week.toString()
        calculation = viewModelScope.launch {
            try {
                working = true
                val result = withContext(Dispatchers.Default) { JSONObject(Mobile.planJSON(request)) }
                // A stale result is dropped; finally leaves working alone because a newer
                // generation owns it.
                if (generation != revision) return@launch

                if (action != "analyze") {
                    val planned = objects(array(result, "meals"))
                    val changed = planned.map { meal ->
                        val day = meal.getInt("day")
                        val slot = meal.getString("slot")
                        val id = slotId(displayedWeek, day, slot)
                        // The plan's meal is copied, stamped with the week and undeleted, then
                        // keyed by its slot so it overwrites what was there.
                        Item(id, "slot", copy(meal).put("week", displayedWeek).put("deleted", false))
                    }.toMutableList()
                    val ids = changed.map { it.id }.toSet()
                    // Since the generation still matches, meals still reads the same week; every
                    // shown slot the plan omitted is written as deleted, so the plan replaces the
                    // whole week.
                    changed += meals.filter { it.optString("id") !in ids }
                        .map { Item(it.optString("id"), "slot", json("deleted" to true)) }
                    persist(changed)
                }
                // Checked again because persist suspends and an edit can bump the revision
                // meanwhile.
                if (generation == revision) report = result
            } catch (exception: CancellationException) {
                throw exception
            } catch (_: Exception) {
                notifyError("plan_failed")
            } finally {
                if (generation == revision) working = false
            }
        }
    }

    /** Saves local changes, then re-runs the analysis. */
    fun edit(items: List<Item>, resolve: Boolean = false) {
        // Marks any running analysis stale before saving; analyze then runs even if the save
        // failed.
        ++revision
        calculation?.cancel()
        viewModelScope.launch {
            try {
                persist(items, resolve)
            } catch (_: Exception) {
                notifyError("save_failed")
            }
            analyze()
        }
    }

    // Writing and re-reading the projection happen together under the lock, so records always
    // reflect a complete write.
    private suspend fun persist(items: List<Item>, resolve: Boolean = false) {
        lock.withLock {
            records = withContext(Dispatchers.IO) {
                store.update(items, resolve)
                store.projection()
            }
        }
        // Set after the lock is released; unpaired saves stay Local.
        state = if (connected) SyncState.Pending else SyncState.Local
        if (connected) scheduleSync()
    }

    // The caller's fields object is changed in place, since JSONObject.put mutates and returns it.
    fun saveMeal(day: Int, slot: String, fields: JSONObject) {
        edit(
            listOf(
                Item(
                    slotId(week.toString(), day, slot),
                    "slot",
                    fields.put("day", day).put("slot", slot)
                        .put("week", week.toString()).put("deleted", false),
                ),
            ),
        )
    }

    // The id combines week and line, so toggling the same line repeatedly updates one record.
    fun checkLine(line: String, checked: Boolean) =
        edit(
            listOf(
                Item(
                    "grocery:$week:$line",
                    "grocery",
                    json("line" to line, "week" to week.toString(), "checked" to checked),
                ),
            ),
        )

    // A random id lets the same name be added more than once.
    fun addGrocery(name: String) {
        val item = json(
            "week" to week.toString(), "text" to name, "manual" to true,
            "checked" to false,
        )
        edit(listOf(Item(UUID.randomUUID().toString(), "grocery", item)))
    }

    // The replica is opened once on the IO dispatcher and cached for later syncs and pairings.
    private suspend fun engine(): Replica = withContext(Dispatchers.IO) {
        replica ?: Mobile.openReplica(
            File(getApplication<Application>().filesDir, "replica").absolutePath,
        ).also { replica = it }
    }

    private fun scheduleSync() {
        scheduled?.cancel()
        // Edits arriving within 650 ms of each other collapse into one sync.
        scheduled = viewModelScope.launch { delay(650); synchronize() }
    }

    fun synchronize() {
        // Returns instead of waiting when a sync or pairing already holds syncLock.
        if (!connected || !ready || syncLock.isLocked) return
        viewModelScope.launch {
            syncLock.withLock {
                try {
                    state = SyncState.Syncing
                    val engine = engine()
                    // The first batch is taken under the store lock so no save interleaves with
                    // it.
                    var prepared = lock.withLock {
                        withContext(Dispatchers.IO) { batch() }
                    }
                    // Pushes local batches until none are left.
                    while (prepared.isNotEmpty()) {
                        // Each round pushes the current batch, then pull under the lock reports it
                        // sent and yields the next batch, ending on an empty one.
                        val sent = prepared
                        withContext(Dispatchers.IO) { push(engine, sent) }
                        prepared = lock.withLock { withContext(Dispatchers.IO) { pull(sent) } }
                    }
                    val accepted = withContext(Dispatchers.IO) { confirmed(engine) }
                    val synced = withContext(Dispatchers.IO) { view(engine) }
                    lock.withLock {
                        records = withContext(Dispatchers.IO) { refresh(synced) }
                        // Confirmed needs the replica to accept, no local pending items, and a
                        // pending count of exactly zero; a missing count reads as -1 and keeps
                        // Pending.
                        state = if (
                            accepted && store.pending().isEmpty() && synced.optInt("pending", -1) == 0
                        ) SyncState.Confirmed else SyncState.Pending
                    }
                    analyze()
                } catch (_: Exception) {
                    // Any failure leaves records as they were and shows Offline.
                    state = SyncState.Offline
                }
            }
            // Runs after syncLock is released, since a locked synchronize would return at once; it
            // retries only while local changes remain unsent.
            if (state == SyncState.Pending && store.pending().isNotEmpty()) scheduleSync()
        }
    }

    /** Posts JSON to the paired server over HTTPS and returns its JSON reply. */
    internal fun api(base: String, endpoint: String, body: JSONObject, token: String = ""): JSONObject {
        val address = URL(base)
        require(
            address.protocol == "https" && address.userInfo == null &&
                address.query == null && address.ref == null && address.path in listOf("", "/"),
        ) { "https_required" }
        val url = URL("${base.trimEnd('/')}/api/v1/$endpoint")
        val connection = url.openConnection() as HttpURLConnection
        try {
            // Redirects are not followed, so a 3xx status lands outside 200..299 and throws.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 35_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            if (token.isNotBlank()) connection.setRequestProperty("Authorization", "Bearer $token")
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = connection.responseCode
            if (code !in 200..299) {
                // The server's "code" field becomes the exception message; an absent, unparsable
                // or blank body gives request_failed.
                val message = connection.errorStream?.bufferedReader()?.use {
                    runCatching { JSONObject(it.readText()).optString("code") }.getOrNull()
                }.takeUnless { it.isNullOrBlank() } ?: "request_failed"
                throw IllegalStateException(message)
            }
            return connection.inputStream.bufferedReader().use { JSONObject(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }

    fun connect(server: String, code: String, redeem: Boolean) {
        // A blank code or a running sync ignores the call.
        if (syncLock.isLocked || code.isBlank()) return
        viewModelScope.launch {
            syncLock.withLock {
            try {
                state = SyncState.Syncing
                val base = server.trim().trimEnd('/')
                // When redeeming, the typed code is exchanged through key() and the result kept in
                // pairingCode; otherwise the trimmed code is used directly.
                val pair = if (redeem) {
                    withContext(Dispatchers.IO) { key(base, code) }.also { pairingCode = it }
                } else {
                    code.trim()
                }
                val engine = engine()
                val token = withContext(Dispatchers.IO) { session(base, pair, engine) }
                origin = base
                // Only a non-empty session token marks the device as paired.
                connected = token.isNotEmpty()
                state = SyncState.Pending
            } catch (_: Exception) {
                // A failed pairing keeps the previous connection flag.
                state = if (connected) SyncState.Offline else SyncState.Local
                notifyError("pair_failed")
            }
            }
            // Called after syncLock is released, because synchronize returns while it is held.
            if (connected) synchronize()
        }
    }

    /** Requests an invitation for another device. */
    fun createInvite() {
        viewModelScope.launch {
            try {
                invite = withContext(Dispatchers.IO) { invite() }
            } catch (_: Exception) {
                notifyError("invite_failed")
            }
        }
    }

    // The server returns the photo as Base64 text under "data".
    suspend fun readRecipePhoto(id: String): ByteArray = withContext(Dispatchers.IO) {
        api(
            origin,
            "recipe-photo/read",
            json("id" to id),
            store.setting("session"),
        ).getString("data").let { Base64.decode(it, Base64.DEFAULT) }
    }

    suspend fun uploadRecipePhoto(photo: Uri): String = withContext(Dispatchers.IO) {
        val session = store.setting("session")
        // Uploading needs a stored session; otherwise it fails with recipe_photo_pair before
        // reading the photo.
        require(session.isNotBlank()) { "recipe_photo_pair" }
        // Photos are capped at 8 × 1024 × 1024 = 8,388,608 bytes.
        val data = photoBytes(
            photo, 8 * 1024 * 1024, "recipe_photo_size", "recipe_photo_invalid",
        ).let { Base64.encodeToString(it, Base64.NO_WRAP) }
        val request = json("data" to data)
        api(origin, "recipe-photo/upload", request, session).getString("id")
    }

    // Unlike edit, this suspends until the save finishes and lets exceptions reach the caller.
    suspend fun saveNotebookItems(items: List<Item>) {
        persist(items)
        analyze()
    }

    suspend fun saveRecipeWithPhoto(fields: JSONObject, photo: Uri) {
        // Uploading first means a failed upload saves nothing.
        val id = uploadRecipePhoto(photo)
        ++revision
        calculation?.cancel()
        try {
            persist(
                listOf(
                    Item(
                        fields.getString("id"),
                        "recipe",
                        fields.put("photo", id),
                    ),
                ),
            )
        } finally {
            // Runs even when persist throws, so the plan reflects whatever was stored.
            analyze()
        }
    }

    // Reads in 8192-byte chunks and checks the limit before each write; with a 5 MiB limit, 640
    // full chunks reach 5,242,880 bytes and any further data fails with the large code. A stream
    // the resolver cannot open throws the unavailable code.
    private fun photoBytes(
        uri: Uri,
        limit: Int,
        large: String,
        unavailable: String,
    ): ByteArray =
        getApplication<Application>().contentResolver.openInputStream(uri)
            ?.use { input ->
                val output = ByteArrayOutputStream()
                val chunk = ByteArray(8192)
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    require(output.size() + read <= limit) { large }
                    output.write(chunk, 0, read)
                }
                output.toByteArray()
            } ?: throw IllegalStateException(unavailable)

    // Archives are capped at 32 MiB; every decoded entry is saved as a recipe and the count is
    // returned.
    suspend fun importArchive(uri: Uri): Int {
        val items = withContext(Dispatchers.IO) {
            val data = photoBytes(uri, 32 * 1024 * 1024, "archive_size", "archive_missing")
            Mobile.importRecipeArchive(data).let { payload ->
                objects(JSONArray(payload)).map {
                    Item(it.getString("id"), "recipe", it)
                }
            }
        }
        persist(items)
        analyze()
        return items.size
    }

    suspend fun exportArchive(uri: Uri) {
        // Recipes are copied on the calling thread before switching to IO.
        val copies = recipes.map { copy(it) }
        withContext(Dispatchers.IO) {
            val data = array(copies).toString().encodeToByteArray()
            // The exported bytes are verified before the destination is opened, so a failed check
            // writes nothing.
            val payload = Mobile.verifyRecipeArchive(Mobile.exportRecipeArchive(data))
            getApplication<Application>().contentResolver.openOutputStream(uri)
                ?.use { it.write(payload.getPayload()) }
                ?: throw IllegalStateException("archive_destination")
        }
    }

    fun importLink(url: String) = startImport("link") { json("url" to url.trim()) }

    fun importPhoto(uri: Uri) {
        startImport("photo") {
            val app = getApplication<Application>()
            // An unknown type is sent as image/jpeg.
            val mime = app.contentResolver.getType(uri) ?: "image/jpeg"
            val image = photoBytes(uri, 5 * 1024 * 1024, "photo_size", "image_unavailable")
            json("mime" to mime, "data" to Base64.encodeToString(image, Base64.NO_WRAP))
        }
    }

    // Requires pairing and allows one import at a time through the importing flag; body runs on
    // the IO dispatcher.
    private fun startImport(type: String, body: () -> JSONObject) {
        if (!connected) return notifyError("need_pair")
        if (importing) return
        viewModelScope.launch {
            importing = true
            try {
                imported = withContext(Dispatchers.IO) { imported(type, body) }
            } catch (_: Exception) {
                notifyError(if (type == "photo") "photo_failed" else "link_failed")
            } finally {
                importing = false
            }
        }
    }

    // The last successful import result; null until one completes.
    var imported by mutableStateOf<JSONObject?>(null)
    var pendingText by mutableStateOf("")
    var importing by mutableStateOf(false)
        private set

    // The replica and store are closed when the view model is destroyed.
    override fun onCleared() {
        super.onCleared()
        replica?.close()
        store.close()
    }
}

/**
 * Saves a batch under one new batch id: the first meal cooks [total] portions, the others are its
 * leftovers. Each slot must still hold what the week showed when the batch was planned.
 */
suspend fun Kitchen.planBatch(recipeId: String, meals: List<JSONObject>, total: Double): Result<Unit> = runCatching {
    // One id is shared by every meal of this batch.
    val batch = UUID.randomUUID().toString()
    // Snapshot of the displayed week's slots, keyed by id, taken before saving.
    val shown = this.meals.associateBy { it.optString("id") }
    saveNotebookItems(meals.mapIndexed { index, meal ->
        val id = slotId(week.toString(), meal.getInt("day"), meal.getString("slot"))
        val given = meal.getJSONObject("portions")
        // Each portion value is parsed as a number, and text that does not parse counts as 0.0;
        // for example "1" gives 1.0.
        val portions = JSONObject().apply { given.keys().forEach { put(it, given.optString(it).number() ?: 0.0) } }
        val fields = json(
            "recipe" to recipeId, "day" to meal.getInt("day"), "slot" to meal.getString("slot"), "week" to week.toString(),
            "portions" to portions, "batch" to batch, "cooked" to if (index == 0) total else 0.0, "locked" to false, "deleted" to false,
        )
        // The slot's shown JSON text, or an empty string for a slot not shown, is passed with the
        // item.
        Item(id, "slot", fields, shown[id]?.toString().orEmpty())
    })
}

/** Every (day, slot) of the displayed week, in order. */
fun Kitchen.weekSlots(): List<Pair<Int, String>> = (0..6).flatMap { day -> plannerSlots.map { day to it } }

/** The batch planner's first draft: one cooking meal where every adult eats one portion. */
fun newMealsState(day: Int, slot: String, kitchen: Kitchen): String =
    array(listOf(json("day" to day, "slot" to slot, "portions" to JSONObject(kitchen.adults.associate { it.getString("id") to "1" })))).toString()
