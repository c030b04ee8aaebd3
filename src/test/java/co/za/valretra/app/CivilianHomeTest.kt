package co.za.valretra.app

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class CivilianHomeTest : AppTestBase() {
    private val circle = "Tap to alert ALL responders (5 km)"

    private fun signInWithLocation() {
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        signIn(thandi)
        waitFor("Thandi Mokoena")
    }

    private fun sendToAll() {
        node(circle).performClick()
        waitFor("Help is on the way", substring = true)
    }

    @Test
    fun panicCircleSendsToAllRespondersWithTheFixItHas() {
        signInWithLocation()
        node(circle).performClick()
        node("All responders within 5 km").assertIsDisplayed()
        waitFor("Help is on the way", substring = true)
        node("Panic sent to responders within 5 km.").assertIsDisplayed()
        rule.onNodeWithText("Panic active until", substring = true).assertIsDisplayed()
        // Play services fail under Robolectric: no fix arrives and the panic goes without one.
        rule.onNodeWithText("Acquiring location fix…").assertIsDisplayed()
        val panic = backend.panics.single()
        assertEquals(emptyList<String>(), panic.types)
        assertNull(panic.lat)
    }

    @Test
    fun pickerSendsTheTickedTypesInListOrderAndCancelSendsNothing() {
        signInWithLocation()
        rule.onNodeWithText("TRIGGER PANIC").performClick()
        rule.onNodeWithText("Cancel").performClick()
        assertTrue(backend.panics.isEmpty())
        node("Send to a specific responder type").performClick()
        rule.onNodeWithText("Send Panic").assertIsNotEnabled()
        val boxes = rule.onAllNodes(isToggleable())
        boxes[3].performClick() // Medical
        boxes[0].performClick() // Police
        rule.onNodeWithText("Send Panic").performClick()
        waitFor("Police Responders, Medical Responders (5 km)")
        rule.waitUntil(5_000) { backend.panics.isNotEmpty() }
        assertEquals(listOf("police", "medical"), backend.panics.single().types)
    }

    @Test
    fun triggeringAgainExtendsTheActivePanic() {
        signInWithLocation()
        sendToAll()
        val first = backend.panics.single().expiresAt
        rule.onNodeWithText("TRIGGER PANIC").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Send Panic").performClick()
        rule.waitUntil(5_000) { backend.panics.single().expiresAt > first }
        waitFor("Panic active until ${backend.panics.single().expiresAt}.", substring = true)
    }

    @Test
    fun endingThePanicNeedsAReasonAndSendsItTrimmed() {
        signInWithLocation()
        sendToAll()
        node("Mark me safe – close alert").performClick()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("END MY PANIC").performClick()
        rule.onNodeWithText("End Panic").assertIsNotEnabled()
        val reason = rule.onNodeWithText("Reason", substring = true)
        reason.performTextInput("   ")
        rule.onNodeWithText("End Panic").assertIsNotEnabled()
        reason.performTextReplacement("x".repeat(600))
        rule.onNodeWithText("500/500").assertIsDisplayed()
        reason.performTextReplacement("  false alarm  ")
        rule.onNodeWithText("End Panic").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Help is on the way", substring = true).fetchSemanticsNodes().isEmpty() }
        assertEquals("false alarm", backend.panics.single().endReason)
    }

    @Test
    fun deniedLocationShowsBothNoticesAndTheCardAsksAgain() {
        signIn(thandi)
        waitFor("Thandi Mokoena")
        val request = shadowOf(rule.activity).lastRequestedPermission
        // Android 12 ignores a request for fine location that comes without coarse location.
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            request.requestedPermissions.toList())
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        rule.onNodeWithText("Location permission denied", substring = true).assertIsDisplayed()
        node("Location access denied").performClick()
        assertNotSame(request, shadowOf(rule.activity).lastRequestedPermission)
    }

    @Test
    fun unreachableAndRefusedCallsShowTheirMessageAndTheButtonsComeBack() {
        signIn(responder)
        waitFor("Active Panics")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("TRIGGER PANIC").assertIsNotEnabled()
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            System.setProperty("valretra.baseUrl", "http://127.0.0.1:${silent.localPort}")
            node(circle).performClick()
            waitFor("Sending…")
            node("Send to a specific responder type").assertIsNotEnabled()
        }
        waitFor("Connection", substring = true)
        System.setProperty("valretra.baseUrl", backend.url)
        node("Send to a specific responder type").performClick()
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.onNodeWithText("Send Panic").performClick()
        waitFor("Only civilians can raise a panic")
        node("Send to a specific responder type").assertIsEnabled()
    }
}
