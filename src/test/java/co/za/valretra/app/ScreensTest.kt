package co.za.valretra.app

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.SpeechRecognizer
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer

class ScreensTest : AppTestBase() {
    private fun signInAndOpen(tile: String) {
        signIn(thandi)
        waitFor("Thandi Mokoena")
        node(tile, substring = true).performClick()
    }

    private fun assertDialed(number: String) {
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, intent.action)
        assertEquals("tel:$number", intent.dataString)
    }

    @Test
    fun eachScreenOpensFromHomeAndItsBackArrowReturns() {
        signIn(thandi)
        waitFor("Thandi Mokoena")
        rule.onNodeWithContentDescription("Profile").performClick()
        rule.onNodeWithText("Profile").assertIsDisplayed()
        for (tile in listOf("Tap-to-call", "Hands-free panic")) {
            rule.onNodeWithContentDescription("Back").performClick()
            node(tile, substring = true).performClick()
            rule.onNodeWithText("TRIGGER PANIC").assertDoesNotExist()
        }
        rule.onNodeWithText("Listen").assertIsDisplayed()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("TRIGGER PANIC").assertIsDisplayed()
    }

    @Test
    fun profileShowsTheSignedInCivilian() {
        signIn(thandi)
        waitFor("Thandi Mokoena")
        rule.onNodeWithContentDescription("Profile").performClick()
        rule.onNodeWithText("Profile").assertIsDisplayed()
        rule.onNodeWithText("Thandi Mokoena").assertIsDisplayed()
        rule.onNodeWithText(thandi.email).assertIsDisplayed()
        rule.onNodeWithText("Role: CIVILIAN").assertIsDisplayed()
    }

    @Test
    fun tappingPoliceDialsItsNumber() {
        signInAndOpen("Tap-to-call")
        rule.onNodeWithText("Police").performClick()
        assertDialed("10111")
    }

    @Test
    fun anAddedContactOutlivesARestartAndDials() {
        signInAndOpen("Tap-to-call")
        rule.onNodeWithText("Name").performTextInput("Armed response")
        rule.onNodeWithText("Add").assertIsNotEnabled()
        rule.onNodeWithText("Number").performTextInput("0861112222")
        node("Add").performClick()
        rule.activityRule.scenario.recreate()
        node("Armed response").performClick()
        assertDialed("0861112222")
    }

    @Test
    fun thePhraseSendsAPanicToAllAndOtherSpeechDoesNot() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signInAndOpen("Hands-free panic")
        rule.onNodeWithText("Listen").performClick()
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        fun hear(text: String) = rule.runOnUiThread {
            recognizer.triggerOnResults(Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
            })
        }
        hear("hello there")
        waitFor("Heard: hello there")
        assertTrue(backend.panics.isEmpty())
        hear("Hi ValreTra, ACTIVATE PANIC")
        waitFor("Activating panic", substring = true)
        rule.waitUntil(5_000) { backend.panics.isNotEmpty() }
        assertEquals(emptyList<String>(), backend.panics.single().types)
    }
}
