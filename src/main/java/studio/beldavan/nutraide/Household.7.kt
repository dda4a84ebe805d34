/*
 * Writes household and profile input into Compose state holders, and hands Kitchen.saveMeal a meal
 * tagged with a recipe id; each setter overwrites one holder without checks, and the save helper
 * shares no state with them.
 */
package studio.beldavan.nutraide

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Small helpers for the household screens: they write values into state holders and save a meal
// that carries a recipe id.

private fun saveRecipeMeal(kitchen: Kitchen, day: Int, slot: String?, food: JSONObject, recipe: JSONObject) {
  // A null slot throws NullPointerException before saving, and a recipe without an "id" string
  // makes getString throw JSONException; put returns the object, so saveMeal receives it with
  // "recipe" set.
  kitchen.saveMeal(day, slot!!, food.copy().put("recipe", recipe.getString("id")))
}

private fun setHouseholdQuery(value: MutableState<String>, next: String) { value.value = next }

private fun setHouseholdSelection(value: MutableState<String>, next: String) { value.value = next }

private fun setHouseholdDraft(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileName(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileAge(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileWeight(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileHeight(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileGoal(value: MutableState<String>, next: String) { value.value = next }

private fun setProfileActivity(value: MutableState<String>, next: String) { value.value = next }

/**
 * Assigns a new array reference; editing an existing array in place would not register as a
 * change.
 */
private fun setProfileAllergies(value: MutableState<Array<String>>, next: Array<String>) { value.value = next }

private fun setGroceriesQuery(value: MutableState<String>, next: String) { value.value = next }

private fun setNutritionQuery(value: MutableState<String>, next: String) { value.value = next }
