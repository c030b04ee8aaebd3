/*
 * Starts the app in an activity that draws edge to edge and wraps all content in a dark Material
 * theme. The root composable gets an AuthViewModel, reads its state, and shows exactly one screen,
 * picked by that state's screen value. Every screen gets the same safe-drawing modifier, and all
 * but the emergency contacts screen also get the state. The view model is passed to every screen.
 */
package co.za.valretra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.viewmodel.compose.viewModel
import co.za.valretra.app.ui.ActivePanicsScreen
import co.za.valretra.app.ui.AuthViewModel
import co.za.valretra.app.ui.CivilianHomeScreen
import co.za.valretra.app.ui.EmergencyContactsScreen
import co.za.valretra.app.ui.LoginScreen
import co.za.valretra.app.ui.ProfileScreen
import co.za.valretra.app.ui.Screen
import co.za.valretra.app.ui.VoiceAssistantScreen

/**
 * Entry activity; its only job is to set the composable content once in onCreate.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets content draw behind the status and navigation bars, which is why ValreTraApp
        // applies safeDrawingPadding.
        enableEdgeToEdge()
        setContent {
            // The argument is fixed at true, so the light branch in ValreTraTheme is never taken
            // from here.
            ValreTraTheme(darkTheme = true) {
                ValreTraApp()
            }
        }
    }
}

/**
 * Custom dark palette; any role not named here keeps the darkColorScheme default.
 */
internal val FwDarkColors: ColorScheme =
    darkColorScheme(
        primary = Color(0xFF3B82F6),
        onPrimary = Color.White,
        secondary = Color(0xFF7C3AED),
        background = Color(0xFF05080F),
        onBackground = Color(0xFFE5E7EB),
        surface = Color(0xFF0A0F1A),
        onSurface = Color(0xFFE5E7EB),
        surfaceVariant = Color(0xFF111827),
        onSurfaceVariant = Color(0xFF94A3B8),
        error = Color(0xFFEF4444),
        onError = Color.White,
    )

/** The app's Material theme; the dark palette is the only one (MainActivity always asks for it). */
@Composable
fun ValreTraTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (darkTheme) FwDarkColors else lightColorScheme(), content = content)
}

/** The root screen: shows the screen of the view model's state, starting at sign-in. */
@Composable
fun ValreTraApp() {
    // viewModel() returns the same instance across recompositions and configuration changes of
    // this activity, so the state outlives screen rotation.
    val vm: AuthViewModel = viewModel()
    val state = vm.state
    // The activity draws edge to edge, so the content keeps clear of the system bars.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // Built once and shared by every screen branch below, so all screens get the same insets.
        val modifier = Modifier.safeDrawingPadding()
        when (state.screen) {
            Screen.Login -> LoginScreen(state, vm, modifier)
            Screen.Home -> CivilianHomeScreen(state, vm, modifier)
            Screen.ActivePanics -> ActivePanicsScreen(state, vm, modifier)
            Screen.Profile -> ProfileScreen(state, vm, modifier)
            // Unlike the other screens, this one receives only the view model and not the state.
            Screen.Emergency -> EmergencyContactsScreen(vm, modifier)
            Screen.VoiceAssistant -> VoiceAssistantScreen(state, vm, modifier)
        }
    }
}
