/*
 * Helpers for a cooking screen keep three kinds of state: the step index, the set of checked item
 * keys and the timer end time. Each is saved to SharedPreferences under names derived from one
 * key. Every writer first updates the Compose state through a setter, then reads the state back
 * and saves that value, so the stored copy matches what the UI shows. The label composables test
 * the same conditions as the matching actions, so a button's text always describes what a click
 * will do.
 */
package studio.beldavan.nutraide

import android.content.SharedPreferences
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import kotlin.ranges.coerceIn

/** Reads the current step index for the cooking screen. */
fun readStep(state: MutableIntState): Int = state.intValue

/** Creates the step index state for a cooking session from its saved value, clamped to the list bounds. */
fun createStepState(preferences: SharedPreferences, key: String, lastIndex: List<String>): MutableIntState {
    // The saved index is clamped to the step list. For example, a stored 7 with five steps becomes
    // 4. An empty list makes the upper bound -1, and coerceIn throws for that range.
    return mutableIntStateOf(preferences.getInt("$key.step", 0).coerceIn(0, lastIndex.lastIndex))
}

/** Reads the value of a string state. */
fun readLabel(state: MutableState<String>): String = state.value

/** Reads the current timer end timestamp. */
fun readTimerEnd(state: MutableLongState): Long = state.longValue

/** Reads the timestamp the timer end is compared against. */
fun readClock(state: MutableLongState): Long = state.longValue

/** Reads the value of a string state. */
fun readDetail(state: MutableState<String>): String = state.value

/** Returns the set of checked keys. */
fun readChecked(state: MutableState<Set<String>>): Set<String> = state.value

/** Adds or removes one key from the checked set and saves the set. */
fun toggleChecked(
    key: String,
    preferences: SharedPreferences,
    prefKey: String,
    state: MutableState<Set<String>>,
    checked: Boolean,
) {
    // Set plus and minus return a new set, so the state gets a new value even when the key was
    // already present or already absent.
    val next = if (checked) readChecked(state) + key else readChecked(state) - key
    setChecked(state, next)
    preferences.edit().putStringSet("$prefKey.checked", readChecked(state)).apply()
}

/** Toggles cooking timer between started and cancelled states. */
fun toggleTimer(
    minutes: Int,
    preferences: SharedPreferences,
    prefKey: String,
    timerEnd: MutableLongState,
    clock: MutableLongState,
) {
    // A timer counts as running while its end time is later than the clock state. Clicking a
    // running timer cancels it and stores 0. Otherwise the end is set to now plus minutes × 60000
    // ms in Long math, so 5 minutes adds 300000.
    setTimerEnd(timerEnd, if (readTimerEnd(timerEnd) > readClock(clock)) 0L else System.currentTimeMillis() + minutes * 60_000L)
    // The end time is stored under the bare prefKey, with no suffix.
    preferences.edit().putLong(prefKey, readTimerEnd(timerEnd)).apply()
}

/** Renders the timer button text. */
@Composable
fun RowScope.timerButtonLabel(
    kitchen: Kitchen,
    minutes: Int,
    timerEnd: MutableLongState,
    clock: MutableLongState,
) {
    Text(
        if (readTimerEnd(timerEnd) > readClock(clock)) {
            kitchen.label("Cancel timer", "Annuler le minuteur")
        } else {
            "${kitchen.label("Start timer", "Démarrer le minuteur")} · $minutes min"
        },
    )
}

/** Moves cooking to the previous step and stores progress. */
fun decrementStep(preferences: SharedPreferences, key: String, stepIndex: MutableIntState) {
    // The index is lowered without a bound check, unlike the clamp in createStepState.
    setStep(stepIndex, readStep(stepIndex) - 1)
    preferences.edit().putInt("$key.step", readStep(stepIndex)).apply()
}

/** Moves cooking to the next step or clears saved progress at the end. */
fun advanceStep(
    list: List<String>,
    preferences: SharedPreferences,
    key: String,
    onFinish: () -> Unit,
    stepIndex: MutableIntState,
) {
    if (readStep(stepIndex) == list.lastIndex) {
        // Finishing deletes both the saved step and the checked set, so the next session starts at
        // step 0 with nothing checked. The in-memory index is left as it is.
        preferences.edit().remove("$key.step").remove("$key.checked").apply()
        onFinish()
    } else {
        setStep(stepIndex, readStep(stepIndex) + 1)
        preferences.edit().putInt("$key.step", readStep(stepIndex)).apply()
    }
}

/** Renders the next step or finish label for the cooking button. */
@Composable
fun RowScope.finishOrNextLabel(list: List<String>, kitchen: Kitchen, stepIndex: MutableIntState) {
    Text(
        if (readStep(stepIndex) == list.lastIndex) {
            kitchen.label("Finish cooking", "Terminer")
        } else {
            kitchen.label("Next step", "Étape suivante")
        },
    )
}
