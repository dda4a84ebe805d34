/*
 * Runs the updater in Robolectric as a user meets it: a check from Settings against a
 * ReleaseServer serving a chosen version and code, the offer dialog, UpdateActivity's download,
 * UpdateProvider serving the cached APK, and Release.select on hand-built catalogues. Before each
 * test, reflection clears CamilleUpdater's static instance and Download.current, so nothing
 * carries over between tests. After each test the scenario and server are closed. Checks and
 * downloads finish off the main thread, so waits go through until, which idles the main looper and
 * polls for up to 30 s. One test APK, built by a shell script, is shared by every test.
 */
package studio.beldavan.updater

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.jar.JarFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import releaseserver.ReleaseServer
import studio.beldavan.nutraide.FreshData
import studio.beldavan.nutraide.MainActivity

/**
 * The updater as a user meets it: Settings' "Check for updates" in MainActivity against the
 * release server from stubs/ on port 443 (releases.vendor.example through the run's hosts file),
 * the download page, the provider that hands the APK to the installer, then Release.select's rules.
 */
@RunWith(AndroidJUnit4::class)
class UpdaterTest {
    /**
     * An empty rule, since each test launches its own activity through ActivityScenario or
     * Robolectric.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val fresh = FreshData()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val id = app.packageName
    /**
     * The URI the provider must serve, under the package id plus ".camille-updater" authority.
     */
    private val uri = Uri.parse("content://$id.camille-updater/update.apk")
    /**
     * Stays null when a test never calls serve, as the failed-check test needs.
     */
    private var server: ReleaseServer? = null
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun freshProcess() {
        // The instance is static and outlives a test's Application; start each test as a new
        // process would, with no download running either.
        val field = CamilleUpdater::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as CamilleUpdater?)?.let { app.unregisterActivityLifecycleCallbacks(it) }
        field.set(null, null)
        Download.current = null
    }

    @After fun stop() {
        scenario?.close()
        server?.stop()
        // Cleared again so a download started by this test is not seen by the next one.
        Download.current = null
    }

    private fun serve(version: String, code: Long) {
        // Always port 443, serving the shared APK as the given version and code for this package.
        server = ReleaseServer.start(443, "target/stub-tls/server.p12", "changeit", apk, version, code, id)
    }

    /**
     * Each pass runs posted main-thread work, then returns the first non-null value; past 30 s it
     * fails with "timed out waiting for" plus what.
     */
    private fun <T : Any> until(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Opens the app, goes to Settings and taps "Check for updates". */
    private fun checkFromSettings(): MainActivity {
        lateinit var main: MainActivity
        // onActivity captures the launched instance for later shadow checks.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { main = it }
        compose.onNodeWithText("Settings").performClick()
        // The button may sit below the visible area, so the list is scrolled to it first.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Check for updates"))
        compose.onNodeWithText("Check for updates").performClick()
        return main
    }

    private fun offered(): AlertDialog =
        until("the update dialog") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }

    /**
     * takeIf turns false into null, so until keeps polling.
     */
    private fun toast(text: String) = until("toast $text") { ShadowToast.showedToast(text).takeIf { it } }

    @Test fun checkShowsTheCheckingToastThenOffersTheNewVersion() {
        serve("1.2.0", 2)
        val main = checkFromSettings()
        // The checking toast is read right after the tap, before the server has answered.
        assertEquals(main.getString(R.string.camille_update_checking), ShadowToast.getTextOfLatestToast())
        // Code 2 is offered, while code 1 counts as current in the up-to-date test.
        assertEquals(main.getString(R.string.camille_update_available, "1.2.0"), shadowOf(offered()).message.toString())
    }

    @Test fun theProviderStartsAnAutomaticCheckWhenTheLauncherActivityResumes() {
        serve("1.2.0", 2)
        // Android creates the provider when the app's process starts; its onCreate starts the updater.
        Robolectric.setupContentProvider(UpdateProvider::class.java, "$id.camille-updater")
        scenario = ActivityScenario.launch(MainActivity::class.java)
        assertEquals(app.getString(R.string.camille_update_available, "1.2.0"), shadowOf(offered()).message.toString())
    }

    @Test fun downloadVerifiesTheApkAndAsksTheInstallerThroughTheProvider() {
        serve("1.2.0", 2)
        // Without matching signers the download would not reach the ready state.
        trustArchive()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val main = checkFromSettings()
        offered().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The offer's positive button only starts UpdateActivity; Robolectric records the intent
        // instead of running it.
        val page = until("the download page") { shadowOf(main).nextStartedActivity }
        assertEquals(UpdateActivity::class.java.name, page.component?.className)
        // Built by hand from the captured intent.
        val update = Robolectric.buildActivity(UpdateActivity::class.java, page).setup().get()
        val install = until("the install request") { shadowOf(update).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.intent.action)
        assertEquals(uri, install.intent.data)
        // The read grant lets the installer open the provider's URI.
        assertTrue(install.intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("ready", Download.current?.state)
        // The served bytes end in the cache as update.apk unchanged.
        assertArrayEquals(apk.readBytes(), File(app.cacheDir, "camille-updater/update.apk").readBytes())
    }

    @Test fun providerServesTheDownloadedApkAndNothingElse() {
        val bytes = apk.readBytes()
        // Writes the file directly, so this test needs no server or download.
        File(app.cacheDir, "camille-updater").apply { mkdirs() }.resolve("update.apk").writeBytes(bytes)
        val resolver = app.contentResolver
        // Robolectric's ParcelFileDescriptor.close needs java.io opened to reflection; closing the
        // stream closes the descriptor instead.
        assertArrayEquals(bytes, FileInputStream(resolver.openFileDescriptor(uri, "r")!!.fileDescriptor).use { it.readBytes() })
        // query must report the file's length in the SIZE column.
        resolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(bytes.size.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        // The provider is called directly, so URIs of another authority reach it too.
        val provider = resolver.acquireContentProviderClient(uri)!!.use { it.localContentProvider!! }
        // Neither the partial file nor another authority is served: openFile throws
        // FileNotFoundException and query returns null.
        for (other in listOf("content://$id.camille-updater/update.part", "content://elsewhere.example/update.apk")) {
            assertThrows(FileNotFoundException::class.java) { provider.openFile(Uri.parse(other), "r") }
            assertNull(provider.query(Uri.parse(other), null, null, null, null))
        }
    }

    @Test fun serverWithTheCurrentVersionMeansUpToDate() {
        // Version 1.1.1 with code 1 is treated as the installed release, so the check ends in the
        // up-to-date toast.
        serve("1.1.1", 1)
        val main = checkFromSettings()
        toast(main.getString(R.string.camille_update_current))
    }

    @Test fun stoppedServerMeansTheCheckFailed() {
        // No serve call, so nothing listens on 443 and the check fails.
        val main = checkFromSettings()
        toast(main.getString(R.string.camille_update_check_failed))
    }

    @Test fun checksumMismatchEndsInTheFailedStateWithRetry() {
        serve("1.2.0", 2)
        trustArchive() // so that only the checksum is wrong
        // The server, URL and size are real, so the 64 zeros make the checksum the only mismatch.
        val page = Intent(app, UpdateActivity::class.java).putExtra("version", "1.2.0").putExtra("code", 2L)
            .putExtra("url", "${Release.ORIGIN}/apps/$id/1.2.0-2/android-universal-release.apk")
            .putExtra("sha256", "0".repeat(64)).putExtra("size", apk.length())
        val update = Robolectric.buildActivity(UpdateActivity::class.java, page).setup().get()
        // Waits for either end state, so a wrong "ready" fails the assertion instead of timing
        // out.
        assertEquals("failed", until("the download's end") { Download.current?.state?.takeIf { it == "failed" || it == "ready" } })
        // Lets the activity show the failed state before its buttons are checked.
        shadowOf(Looper.getMainLooper()).idle()
        val retry = update.getString(R.string.camille_update_retry)
        assertTrue(buttons(update.window.decorView).any { it.text == retry && it.visibility == View.VISIBLE })
    }

    @Test fun selectOffersOnlyANewerRelease() {
        // The last argument is the installed code: 1 is older than the release's 2, so the release
        // is offered, with its relative URL resolved against Release.ORIGIN.
        val newer = Release.select(catalogue(asset("android-universal-release.apk")), id, "", "release", listOf("arm64-v8a"), 1)!!
        assertEquals("1.2.0", newer.version)
        assertEquals("${Release.ORIGIN}/apps/$id/1.2.0-2/android-universal-release.apk", newer.url)
        // The same catalogue with installed code 2 offers nothing.
        assertNull(Release.select(catalogue(asset("android-universal-release.apk")), id, "", "release", listOf("arm64-v8a"), 2))
    }

    @Test fun selectPrefersTheDeviceAbiThenUniversal() {
        val all = catalogue(asset("android-release.apk"), asset("android-universal-release.apk"),
            asset("android-arm64-release.apk"), asset("android-x64-release.apk"), asset("android-x64-debug.apk", "debug"))
        fun chosen(vararg abis: String) = Release.select(all, id, "", "release", abis.toList(), 1)!!.url.substringAfterLast('/')
        // ABIs are tried in the given order, so x86_64 picks the x64 release and the x64 debug
        // asset is skipped.
        assertEquals("android-x64-release.apk", chosen("x86_64", "arm64-v8a"))
        // No asset matches armeabi-v7a, so the universal one is chosen over android-release.apk.
        assertEquals("android-universal-release.apk", chosen("armeabi-v7a"))
    }

    @Test fun selectRefusesAnUntrustedUrl() {
        val elsewhere = asset("android-universal-release.apk").put("url", "https://elsewhere.example/apps/$id/1.2.0-2/android-universal-release.apk")
        // An absolute URL on another host throws instead of being offered.
        assertThrows(IllegalArgumentException::class.java) { Release.select(catalogue(elsewhere), id, "", "release", listOf(), 1) }
    }

    @Test fun selectRefusesBadIntegrityMetadata() {
        // A sha256 that is not 64 hex characters throws.
        val unhashed = asset("android-universal-release.apk").put("sha256", "not-a-sha256")
        assertThrows(IllegalArgumentException::class.java) { Release.select(catalogue(unhashed), id, "", "release", listOf(), 1) }
    }

    /**
     * Defaults: a relative URL under this release's path, a 64-character hex sha256 and a size of
     * 1000.
     */
    private fun asset(name: String, channel: String = "release") = JSONObject().put("name", name).put("platform", "android")
        .put("channel", channel).put("url", "/apps/$id/1.2.0-2/$name").put("sha256", "ab".repeat(32)).put("size", 1000)

    /**
     * One release "1.2.0-2", version 1.2.0, which is also marked latest.
     */
    private fun catalogue(vararg assets: JSONObject) = JSONObject().put("id", id).put("latest", "1.2.0-2").put("releases",
        JSONArray().put(JSONObject().put("id", "1.2.0-2").put("version", "1.2.0").put("assets", JSONArray(assets.toList()))))

    /**
     * Depth-first walk collecting every Button under the view.
     */
    private fun buttons(view: View): List<Button> = when (view) {
        is Button -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { buttons(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Robolectric neither reads signers from an archive nor gives the installed app any: both get
     * the certificate the APK is signed with, and the archive's parsed info is registered for the
     * path Download validates.
     */
    private fun trustArchive() {
        val pm = app.packageManager
        val cert = JarFile(apk).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            // JarFile gives an entry's certificates only after its stream has been read to the
            // end.
            jar.getInputStream(entry).use { it.readBytes() }
            entry.certificates!!.first().encoded
        }
        // Each call builds a fresh SigningInfo holding that single certificate.
        fun signers() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(cert))) }
        // The installed package gets the same certificate, so the signer comparison matches.
        shadowOf(pm).getInternalMutablePackageInfo(id).signingInfo = signers()
        val archive = pm.getPackageArchiveInfo(apk.path, 0)!!.apply { signingInfo = signers() }
        // Registered for update.part, the path Download validates.
        shadowOf(pm).setPackageArchiveInfo(File(app.cacheDir, "camille-updater/update.part").absolutePath, archive)
    }

    companion object {
        /** Version 1.2.0, code 2, signed with the stub server's key. */
        val apk: File by lazy {
            // Lazy, so the script runs once per test JVM; the check fails if it exits non-zero or
            // leaves no file.
            File("target/updater-test/nutraide-1.2.0.apk").also { out ->
                out.parentFile.mkdirs()
                // The arguments are the output path, version 1.2.0, code 2, then the keystore and
                // its password.
                val make = ProcessBuilder("bash", "stubs/releaseserver/make-apk.sh", out.path, "1.2.0", "2",
                    "target/stub-tls/server.p12", "changeit").inheritIO().start()
                check(make.waitFor() == 0 && out.isFile) { "make-apk.sh failed" }
            }
        }
    }
}
