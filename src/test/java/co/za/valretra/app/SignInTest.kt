/*
 * Compose UI tests of the sign-in flow, run through the AppTestBase helpers and rule. Each test
 * starts on the sign-in screen and checks where a civilian, a responder or a wrong password ends
 * up.
 */
package co.za.valretra.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Test

class SignInTest : AppTestBase() {
    @Test
    fun civilianSignsInAndSeesHomeWithTheirName() {
        signIn(thandi)
        waitFor("Thandi Mokoena")
        rule.onNodeWithText("TRIGGER PANIC").assertIsDisplayed()
    }

    @Test
    fun wrongPasswordShowsTheBackendErrorAndStaysOnSignIn() {
        rule.onNodeWithText("Email").performTextInput(thandi.email)
        // This is checked while only the email is filled, so it shows the button is disabled
        // before any password is typed.
        rule.onNodeWithText("Sign in").assertIsNotEnabled()
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Sign in").performClick()
        // The test waits for the exact error text that BackendStandIn sends back for a failed
        // login.
        waitFor("Wrong email or password")
        rule.onNodeWithText("Sign in").assertIsDisplayed()
    }

    @Test
    fun signOutReturnsToSignIn() {
        signIn(thandi)
        waitFor("Thandi Mokoena")
        rule.onNodeWithContentDescription("Sign out").performClick()
        rule.onNodeWithText("Sign in to your account").assertIsDisplayed()
        rule.onNodeWithText("Email").assertIsDisplayed()
    }

    @Test
    fun responderLandsOnActivePanics() {
        signIn(responder)
        waitFor("Active Panics")
        // Matching a substring lets the rest of the empty-list message change without breaking the
        // test.
        waitFor("No active panics", substring = true)
    }
}
