package uk.co.selvenex.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.serialization.json.Json
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import uk.co.selvenex.app.auth.GoogleAuth
import uk.co.selvenex.app.model.Workday

/** Shared steps of the app's tests: the app started from its launcher Activity, driven by taps and typing. */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalTestApi::class)
abstract class AppTest {
    private val json = Json { ignoreUnknownKeys = true }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Robolectric keeps statics between tests, while each test gets new app folders: FileProvider's cache of
     * its roots would still point at an earlier test's folders.
     */
    @Before
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    @After
    fun signOut() = GoogleAuth.signOut()

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(text, substring, useUnmergedTree = true)

    /** Taps a control by its text, scrolling it into view first where it sits in a scrolling screen. */
    fun tap(text: String, substring: Boolean = false) {
        rule.waitUntilAtLeastOneExists(androidx.compose.ui.test.hasText(text, substring), 10_000)
        // Where a label shows twice (a back link and a tab), the first, in the screen, is meant.
        val n = rule.onAllNodesWithText(text, substring).onFirst()
        runCatching { n.performScrollTo() }
        n.performClick()
        rule.waitForIdle()
    }

    fun type(label: String, text: String) {
        rule.waitUntilAtLeastOneExists(androidx.compose.ui.test.hasText(label), 10_000)
        val n = rule.onNodeWithText(label)
        runCatching { n.performScrollTo() }
        n.performTextReplacement(text)
        rule.waitForIdle()
    }

    /** Waits (bounded) until a text shows, for work the app does off the main thread. */
    fun shows(text: String, substring: Boolean = false) {
        rule.waitUntilAtLeastOneExists(androidx.compose.ui.test.hasText(text, substring), 20_000)
    }

    fun gone(text: String) = node(text).assertDoesNotExist()

    /** The store's state as it saved it on the phone. */
    fun day(): Workday = json.decodeFromString(Workday.serializer(), File(rule.activity.filesDir, "workday.json").readText())

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    fun clipboard(): String =
        (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    fun exampleDay() {
        tap("Look around with example data")
        shows("My jobs")
    }

    fun assertToast(text: String) = assertEquals(text, toast())

    /** The camera app's part: it writes the picture where the app asked, then answers OK. */
    fun takePhoto(category: String) {
        tap(category)
        tap("Take photo")
        val shadow = shadowOf(rule.activity)
        val asked = shadow.nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.action)
        val uri = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(rule.activity.filesDir, "photos/${uri.lastPathSegment}").writeBytes(byteArrayOf(1, 2, 3))
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent())
        rule.waitForIdle()
    }

    /** Drops the signal from Me, then starts the day's next visit. */
    fun startTheNextVisitWithoutSignal() {
        tap("D")
        tap("Pretend there’s no signal")
        tap("Jobs")
        tap("Open job")
        tap("Start job")
        tap("Jobs")
        shows("Offline · 1 saved on this phone, waiting to sync")
    }
}
