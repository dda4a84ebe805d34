/*
 * Writes a recipe archive to a content Uri. Each recipe gets an "archiveAssets" object of Base64
 * photos, and Mobile.exportRecipeArchive then packs the whole list; the recipes are changed in
 * place.
 */
package studio.beldavan.nutraide

import android.app.Application
import android.net.Uri
import android.util.Base64
import mobile.Mobile
import org.json.JSONObject

    suspend fun Kitchen.exportArchive(collection: List<JSONObject>, destination: Uri) {
        collection.forEach { recipe ->
            val assets = JSONObject()
            val cover = recipe.optString("photo")
            val steps = objects(array(recipe, "method")).map { it.optString("photo") }.filter(String::isNotBlank)
            (steps + cover).filter(String::isNotBlank).distinct().forEach { name ->
                val uploaded = recipe.optString("asset_$name")
                // An existing "asset_<name>" value is reused, so only blank ones are read and
                // encoded.
                val value = uploaded.ifBlank {
                    Base64.encodeToString(readRecipePhoto(name), Base64.NO_WRAP)
                }
                // A photo that is both cover and step is stored under "cover" and its name.
                if (name == cover) assets.put("cover", value)
                if (name in steps) assets.put(name, value)
            }
            val image = recipe.optString("image")
            // Without a photo of its own, a stock recipe uses the cover bundled in the app assets.
            if (cover.isEmpty() && image.startsWith("https://media.recipes.example/recipes/v1/")) {
                val asset = image.substringAfterLast("/")
                // Only file names matching the pattern are opened from the app assets.
                if (Regex("nutraide-[a-z-]+\\.webp").matches(asset)) getApplication<Application>().assets.open(asset).use {
                    assets.put("cover", Base64.encodeToString(it.readBytes(), Base64.NO_WRAP))
                }
            }
            recipe.put("archiveAssets", assets)
        }
        val archive = Mobile.exportRecipeArchive(array(collection).toString())
        // A null stream throws rather than writing nothing.
        requireNotNull(getApplication<Application>().contentResolver.openOutputStream(destination)).use { it.write(archive) }
    }
