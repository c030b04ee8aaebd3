package co.za.valretra.app

import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActivePanicsTest : AppTestBase() {
    @Test
    fun responderSeesEveryActivePanic() {
        raisePanic(thandi, -26.2041, 28.0473)
        raisePanic(pieter, null, null)
        signIn(responder)
        waitFor("Thandi Mokoena")
        waitFor("Pieter van Wyk")
        rule.onAllNodesWithText("To: All responders").assertCountEquals(2)
    }

    @Test
    fun refreshDropsEndedPanicsAndShowsNewOnes() {
        signIn(responder)
        waitFor("No active panics", substring = true)
        val token = raisePanic(thandi, null, null)
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Thandi Mokoena")
        call("/panic/end", JSONObject().put("reason", "safe now"), token)
        raisePanic(pieter, null, null)
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor("Pieter van Wyk")
        rule.onNodeWithText("Thandi Mokoena").assertDoesNotExist()
    }

    @Test
    fun directionsOpenMapsAtThePanicAndNeedItsCoordinates() {
        raisePanic(thandi, -26.2041, 28.0473)
        raisePanic(pieter, null, null)
        signIn(responder)
        waitFor("Pieter van Wyk")
        rule.onNodeWithText("Directions").performClick()
        val intent = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=-26.2041,28.0473", intent.dataString)
    }

    @Test
    fun backArrowLeadsHome() {
        signIn(responder)
        waitFor("Active Panics")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("TRIGGER PANIC").assertIsNotEnabled()
    }
}
