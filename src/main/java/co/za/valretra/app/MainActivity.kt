package co.za.valretra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // Dark theme is always passed, so the device's light or dark setting never changes the
            // app's colours.
            ValreTraTheme(darkTheme = true) {
                ValreTraApp()
            }
        }
    }
}
