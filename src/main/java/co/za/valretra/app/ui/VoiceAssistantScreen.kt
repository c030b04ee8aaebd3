package co.za.valretra.app.ui

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Hands-free panic: Listen starts Android's speech recognizer, and speech that contains "activate
 * panic" sends the panic to all responders, as the big PANIC circle does.
 */
@Composable
fun VoiceAssistantScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    var status by remember { mutableStateOf("Tap Listen, then say \"Hi ValreTra, activate panic\".") }
    val recognizer = remember { SpeechRecognizer.createSpeechRecognizer(ctx) }
    DisposableEffect(recognizer) {
        recognizer.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                val heard = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION).orEmpty()
                if (heard.any { it.contains("activate panic", ignoreCase = true) }) {
                    // The last fix from the state and no type: the broadcast to all responders.
                    vm.triggerCivilianPanic(vm.state.lastLat, vm.state.lastLng, null, null)
                    status = "Activating panic: alerting all responders within ${vm.state.panicRadiusKm} km."
                } else status = "Heard: ${heard.firstOrNull().orEmpty()}"
            }
            override fun onError(error: Int) { status = "Speech recognizer error $error" }
            override fun onReadyForSpeech(params: Bundle?) { status = "Listening…" }
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        onDispose { recognizer.destroy() }
    }
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM))
        } else status = "Microphone permission denied."
    }
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TitleWithBack("Voice assistant", vm)
        Button(onClick = { perm.launch(Manifest.permission.RECORD_AUDIO) }, Modifier.fillMaxWidth(), enabled = !state.loading) {
            Icon(Icons.Filled.Mic, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Listen")
        }
        Text(status)
        state.toast?.let { Text(it) }
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
}
