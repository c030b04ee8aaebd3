/*
 * Shows a header with back and refresh buttons above a list of active panics fetched through the
 * view model, with one card per panic. ActivePanicsScreen keeps the list, a loading flag and a
 * refresh counter in remembered state. Bumping the counter relaunches the fetch effect, which
 * replaces the list when it returns. Each JSON object goes to ActivePanicItem, which reads the
 * name, responder types, expiry and optional coordinates, and wires a directions button to
 * MapsLinkAction.
 */
package co.za.valretra.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Lists all active panics in the user's firm(s) at once; the list is
 * reloaded whenever the refresh button is pressed. */
@Composable
fun ActivePanicsScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Starts empty so the first composition shows the loading text rather than the empty-state
    // message.
    var active by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    // Used only as the effect key; its value matters only in that it changes.
    var refreshKey by remember { mutableStateOf(0) }

    // Runs once on entry with key 0, and again after every refresh tap; a new key cancels any
    // fetch still in flight and starts another.
    LaunchedEffect(refreshKey) {
        loading = true
        // Keeps only the first part of what the view model returns.
        active = vm.getActivePanics().first
        loading = false
    }

    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            IconButton(onClick = { vm.navigate(Screen.Home) }) { backIcon() }
            Text("Active Panics", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            IconButton(onClick = { refreshKey++ }) { refreshIcon() }
        }
        Spacer(Modifier.height(8.dp))
        // The loading text appears only when nothing is shown yet; during a refresh the previous
        // cards stay on screen instead.
        if (loading && active.isEmpty()) {
            Text("Loading…", color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else if (active.isEmpty()) {
            Text("✅ No active panics in your firm(s) right now.",
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(active) { panic -> ActivePanicItem(panic, ctx) }
        }
    }
}

@Composable
internal fun backIcon() = Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")

@Composable
internal fun refreshIcon() = Icon(Icons.Filled.Refresh, contentDescription = "Refresh")

/** One panic: who raised it, whom it went to, until when it runs, and where it was raised. */
@Composable
private fun ActivePanicItem(panic: JSONObject, ctx: Context) {
    // isNull covers both a missing key and a JSON null, so either one leaves the card without a
    // location.
    val lat = if (panic.isNull("lat")) null else panic.optDouble("lat")
    val lng = if (panic.isNull("lng")) null else panic.optDouble("lng")
    val types = panic.optJSONArray("responder_types")
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(panic.optString("full_name"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            // A missing or empty list means the panic went to everyone; otherwise the names are
            // joined, so ["police","medic"] gives "police, medic".
            Text("To: " + if (types == null || types.length() == 0) "All responders"
                else List(types.length()) { types.getString(it) }.joinToString(", "))
            Text("Active until ${panic.optString("expires_at")}", color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Without coordinates there is nowhere to give directions to.
            if (lat != null && lng != null) {
                // Rounded to five decimals, so -26.2041037 shows as -26.20410.
                Text("📍 %.5f, %.5f".format(lat, lng), style = MaterialTheme.typography.labelSmall)
                // The action object itself is the click handler, since it implements a no-argument
                // function.
                Button(onClick = MapsLinkAction(lat, lng, ctx)) { Text("Directions") }
            }
        }
    }
}
