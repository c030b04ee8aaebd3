package co.za.valretra.app

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import co.za.valretra.stubs.BackendStandIn
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** MainActivity as the program starts it, against a fresh backend stand-in for each test. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h800dp")
abstract class AppTestBase {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    val backend = BackendStandIn().also { System.setProperty("valretra.baseUrl", it.url) }
    val thandi get() = backend.users[0]
    val pieter get() = backend.users[1]
    val responder get() = backend.users[2]

    @After fun stopBackend() = backend.close()

    fun signIn(user: BackendStandIn.User, password: String = user.password) {
        rule.onNodeWithText("Email").performTextInput(user.email)
        rule.onNodeWithText("Password").performTextInput(password)
        rule.onNodeWithText("Sign in").performClick()
    }

    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(text, substring).performScrollTo()

    /** A backend call as another device makes it; answers the JSON. */
    fun call(path: String, body: JSONObject?, token: String? = null): JSONObject {
        val conn = URL(backend.url + path).openConnection() as HttpURLConnection
        token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject((if (conn.responseCode < 300) conn.inputStream else conn.errorStream).reader().readText())
    }

    /** Signs the user in on another device and raises a panic there; answers the token. */
    fun raisePanic(user: BackendStandIn.User, lat: Double?, lng: Double?): String {
        val token = call("/auth/login", JSONObject().put("email", user.email).put("password", user.password)).getString("token")
        call("/panic", JSONObject().put("lat", lat ?: JSONObject.NULL).put("lng", lng ?: JSONObject.NULL), token)
        return token
    }
}
