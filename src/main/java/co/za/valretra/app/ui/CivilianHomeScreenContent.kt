/*
 * Draws the civilian home screen as one scrolling Compose column and sends user actions to
 * AuthViewModel. The column shows a header with profile and sign-out, status cards, the PANIC
 * circle, a button for a targeted dispatch, and shortcut tiles. The AuthState fields read here are
 * toast, error, loading, activePanicBroadcastId, fullName and email. The MutableState parameters
 * hold state the caller owns; this function writes to them and reads only lastLat, lastLng,
 * lastSentLabel and locationDenied. A panic tap sets the label first, then fetches a location,
 * falls back to the cached coordinates, refreshes the cache on a fresh fix and only then calls
 * triggerCivilianPanic.
 */
package co.za.valretra.app.ui

import android.Manifest
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The state comes in as MutableState parameters instead of being remembered here, so the values
 * outlive this composable and the caller sees every write to them. Setting showPicker or
 * showEndPanic to true only raises a flag; nothing in this function reads either one back. The
 * launcher takes an array of permission names and returns a map from each name to whether it was
 * granted.
 */
@Composable
internal fun CivilianHomeScreenContent(
    inner: PaddingValues,
    model: AuthViewModel,
    state: AuthState,
    context: android.content.Context,
    lastLat: androidx.compose.runtime.MutableState<Double?>,
    lastLng: androidx.compose.runtime.MutableState<Double?>,
    lastSentLabel: androidx.compose.runtime.MutableState<String?>,
    showPicker: androidx.compose.runtime.MutableState<Boolean>,
    showEndPanic: androidx.compose.runtime.MutableState<Boolean>,
    locationDenied: androidx.compose.runtime.MutableState<Boolean>,
    locationPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
) {
    // The whole column scrolls so every control stays reachable on small screens.
    Column(
        Modifier
            .padding(inner)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(horizontalAlignment = Alignment.Start) {
                Text("MyValreTra", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                Text(state.fullName ?: state.email.substringBefore('@'),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Profile and sign-out actions at the top right.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Navigation is left to the view model, so this function keeps no screen state of
                // its own.
                IconButton(onClick = { model.navigate(Screen.Profile) }) {
                    Icon(Icons.Filled.Person, contentDescription = "Profile",
                        tint = MaterialTheme.colorScheme.onSurface)
                }
                IconButton(onClick = { model.logout() }) {
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Sign out",
                        tint = MaterialTheme.colorScheme.onSurface)
                }
            }
        }
        Spacer(Modifier.height(8.dp))

        // The toast card and the error card are independent, so both can appear at once, stacked
        // with the toast on top.
        state.toast?.let {
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF14532D)),
            ) { Text(it, color = Color.White, modifier = Modifier.padding(12.dp)) }
        }
        state.error?.let {
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF7F1D1D)),
            ) { Text(it, color = Color.White, modifier = Modifier.padding(12.dp)) }
        }
        // Shows who the last panic was sent to.
        lastSentLabel.value?.let {
            // The label is written by the PANIC tap before the location arrives, so this card
            // appears at once and stays as long as lastSentLabel is non-null.
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1E3A8A)),
            ) {
                Row(
                    Modifier.padding(12.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // With weight(1f) the text takes all the row's spare width and wraps instead
                    // of overflowing.
                    Text(it, color = Color.White, modifier = Modifier.weight(1f))
                }
            }
        }

        // Active-panic banner, shown while a panic broadcast is active.
        if (state.activePanicBroadcastId != null) {
            // This card shows only while the state holds a broadcast id; once that id becomes null
            // the banner disappears.
            Card(
                Modifier.fillMaxWidth().padding(vertical = 6.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFFB91C1C)),
            ) {
                Column(Modifier.padding(12.dp)) {
                    Text(
                        "Help is on the way. If you are safe, mark yourself safe so we can close this case.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Color(0xFF2B2B2B),
                    )
                    Spacer(Modifier.height(8.dp))
                    // The button only sets showEndPanic, so tapping it never closes the alert
                    // directly. It is disabled while state.loading is true.
                    Button(
                        onClick = { showEndPanic.value = true },
                        enabled = !state.loading,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFF2BC253),
                            contentColor = Color.White,
                        ),
                    ) {
                        // state.loading is the same flag the PANIC circle reads, so this text
                        // reads "Closing…" during any load, including a panic send.
                        Text(if (state.loading) "Closing…" else "Mark me safe – close alert")
                    }
                }
            }
        }

        // Location-permission denied banner; tapping it requests
        // ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION again.
        if (locationDenied.value) {
            // Tapping asks for fine and coarse location again. The result goes to the caller's
            // launcher callback; this card does not clear locationDenied itself.
            Card(
                onClick = {
                    locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                },
                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF7F1D1D)),
            ) {
                Row(
                    Modifier.padding(12.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("Location access denied", fontWeight = FontWeight.Bold,
                            color = Color.White)
                        Text("Enable precise location so responders nearby can find you.",
                            style = MaterialTheme.typography.bodySmall, color = Color.White)
                    }
                }
            }
        }

        Spacer(Modifier.height(24.dp))

        // ── DEFAULT broadcast: PANIC to ALL on-shift responders ───────────
        Box(
            Modifier
                .size(260.dp)
                .clip(CircleShape)
                .background(Color(0xFFB91C1C))
                .clickable(enabled = !state.loading) {
                    // This lambda runs only when state.loading is false, because clickable is
                    // disabled during loading. The label is set before the location lookup
                    // finishes, so the confirmation card shows even if the lookup is slow.
                    lastSentLabel.value = "All responders within 5 km"
                    // The callback may get null coordinates when no fix is available, so both
                    // values are treated as optional.
                    fetchLocation(context) { lat, lng ->
                        val finalLat = lat ?: lastLat.value
                        val finalLng = lng ?: lastLng.value
                        // The cache is refreshed only when a fresh latitude arrives, so a failed
                        // lookup keeps the previous fix for the next tap and for the
                        // last-known-location line.
                        if (lat != null) { lastLat.value = lat; lastLng.value = lng }
                        // This call is the broadcast to every responder; the two trailing
                        // arguments are left null here.
                        model.triggerCivilianPanic(finalLat, finalLng, null, null)
                    }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The icon carries the content description "Panic", so the circle has a spoken
                // label.
                Icon(Icons.Filled.Warning, "Panic", Modifier.size(72.dp), tint = Color.White)
                Spacer(Modifier.height(8.dp))
                // The main label switches to "Sending…" while loading, and the hint below is
                // hidden then, so the circle shows only one line of text.
                Text(
                    if (state.loading) "Sending…" else "PANIC",
                    color = Color.White, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall,
                )
                if (!state.loading) {
                    Text("Tap to alert ALL responders (5 km)",
                        color = Color(0xFFFEE2E2),
                        style = MaterialTheme.typography.labelMedium)
                }
            }
        }

        // ── Optional: dispatch to ONE responder type instead ─────────────
        OutlinedButton(
            onClick = { showPicker.value = true },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp).height(54.dp),
            enabled = !state.loading,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFEE2E2)),
            border = ButtonDefaults.outlinedButtonBorder.copy(
                brush = androidx.compose.ui.graphics.SolidColor(Color(0xFFDC2626)),
            ),
        ) {
            // The icon has a null content description because the button text already says what it
            // does.
            Icon(Icons.Filled.Group, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text("Send to a specific responder type", color = Color(0xFFFEE2E2))
        }
        // The 5 km radius in this hint matches the text set on lastSentLabel and shown on the
        // circle.
        Text(
            "Quick tap broadcasts to every on-shift responder within 5 km. " +
                "Use the second button if you need only one type (e.g. just Security Control Room).",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 12.dp),
        )

        // ── Emergency quick-actions: tap-to-call + voice assistant ────────
        Spacer(Modifier.height(24.dp))
        HorizontalDivider()
        Spacer(Modifier.height(16.dp))

        // Both tiles only navigate, to Screen.Emergency and Screen.VoiceAssistant; CivilianTile is
        // given a title, subtitle, icon, colour and click action.
        CivilianTile(
            title = "Emergency contacts",
            subtitle = "Tap-to-call Police / EMS / Fire / Security · add your own",
            icon = Icons.Filled.Phone,
            color = Color(0xFF2563EB),
            onClick = { model.navigate(Screen.Emergency) },
        )
        CivilianTile(
            title = "Voice assistant",
            subtitle = "Hands-free panic — say \"Hi ValreTra, activate panic\"",
            icon = Icons.Filled.Mic,
            color = Color(0xFF7C3AED),
            onClick = { model.navigate(Screen.VoiceAssistant) },
        )
        // This line appears only once both cached coordinates are non-null, which happens after at
        // least one lookup returned a latitude.
        if (lastLat.value != null && lastLng.value != null) {
            Spacer(Modifier.height(16.dp))
            // %.5f rounds to five decimals, so -26.2041034 shows as -26.20410. String.format uses
            // the default locale, so some locales print a decimal comma.
            Text("📍 Your last known location: %.5f, %.5f".format(lastLat.value, lastLng.value),
                 style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
