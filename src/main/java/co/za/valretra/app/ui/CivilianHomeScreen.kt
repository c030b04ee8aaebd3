/*
 * Builds the civilian home screen: a panic card, a location-permission flow, and two confirmation
 * dialogs that hand the user's choices to the view model. On first appearance the screen either
 * fetches a location fix or asks for permission, and the result lands in remembered coordinate
 * holders. Those holders, the dialog flags and the permission launcher are passed to
 * CivilianHomeScreenContent as the same objects, so both composables act on one set of state.
 * Triggering a panic goes from the button to PanicScopePicker to vm.triggerCivilianPanic. Ending
 * one goes from the outlined button to EndPanicDialog to vm.endCivilianPanic.
 */
package co.za.valretra.app.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Civilian home with a panic button. The panic button opens a picker of
 * responder classes; the picked classes are sent together with the last
 * location fix, which is refreshed when the screen first appears.
 */
@Composable
fun CivilianHomeScreen(
    state: AuthState,
    vm: AuthViewModel,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // The coordinates are seeded from state only on the first composition, because remember has no
    // key. Later changes to state.lastLat or state.lastLng do not reach these holders; only
    // fetchLocation callbacks overwrite them.
    val lastLatState = remember { mutableStateOf(state.lastLat) }
    var lastLat by lastLatState
    val lastLngState = remember { mutableStateOf(state.lastLng) }
    var lastLng by lastLngState
    val showPanicPickerState = remember { mutableStateOf(false) }
    var showPanicPicker by showPanicPickerState
    val showEndPanicState = remember { mutableStateOf(false) }
    var showEndPanic by showEndPanicState
    val selectionLabelState = remember { mutableStateOf<String?>(null) }
    var selectionLabel by selectionLabelState
    val permissionDeniedState = remember { mutableStateOf(false) }
    var permissionDenied by permissionDeniedState

    // The launcher is registered during composition, so it exists before the effect below calls
    // launch. A denial sets the banner. A later grant, precise or approximate, clears it and fetches a fix.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.any { it }) {
            permissionDenied = false
            fetchLocation(ctx) { lat, lng -> lastLat = lat; lastLng = lng }
        } else permissionDenied = true
    }

    // Keyed on Unit, this runs once each time the screen enters composition. Only the fine
    // permission is checked, so a user who granted just coarse location goes to the else branch
    // and sees the request again on the next entry.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED) {
            // A fetch that ends in failure writes nulls over the seeded coordinates. For example,
            // a seeded latitude of -26.2 followed by a failed fetch gives null, and the "Acquiring
            // location fix…" line shows again.
            fetchLocation(ctx) { lat, lng -> lastLat = lat; lastLng = lng }
        } else {
            // Fine location is asked together with coarse location, as Android 12 ignores it alone.
            // After a denial this screen does not ask again until it is recomposed from scratch.
            perm.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
        }
    }

    // The dialogs are composed after the Scaffold rather than inside it. AlertDialog opens in its
    // own window, so where it sits in the tree does not change how it is laid out.
    Scaffold(modifier = modifier) { inner ->
        Column(
            modifier = Modifier.padding(inner).padding(20.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Card(colors = CardDefaults.cardColors(containerColor = Color(0xFFB71C1C))) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        "PANIC",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "Sends your live location to verified responders within " +
                        "${state.panicRadiusKm} km — security control room, " +
                        "registered security responders, neighbourhood " +
                        "watch, medical, and fire — plus follow recipients on " +
                        "your account.",
                        color = Color.White,
                        fontSize = 13.sp,
                    )
                    // The expiry value is printed through a string template, so it appears in
                    // whatever form its toString gives. The same null check decides whether the
                    // END MY PANIC button is shown.
                    if (state.activePanicExpiresAt != null) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Panic active until ${state.activePanicExpiresAt}. " +
                            "Re-trigger to extend.",
                            color = Color.White,
                            fontSize = 12.sp,
                        )
                    }
                    selectionLabel?.let {
                        Text(
                            "Last panic: $it",
                            color = Color.White.copy(alpha = 0.85f),
                            fontSize = 12.sp,
                        )
                    }
                    // Pressing the button sends nothing by itself; it only opens the picker. It is
                    // enabled only when the role string is exactly "CIVILIAN", so any other role
                    // sees the button greyed out.
                    Button(
                        enabled = state.role == "CIVILIAN",
                        onClick = { showPanicPicker = true },
                        modifier = Modifier.padding(top = 8.dp).fillMaxWidth().height(56.dp),
                    ) {
                        Text("TRIGGER PANIC", fontWeight = FontWeight.Bold)
                    }
                    if (state.activePanicExpiresAt != null) {
                        OutlinedButton(
                            onClick = { showEndPanic = true },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                        ) { Text("END MY PANIC") }
                    }
                }
            }

            if (permissionDenied) {
                Text(
                    "Location permission denied. Grant it in Settings to send accurate " +
                    "panic location to emergency services.",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 13.sp,
                )
            }
            // Both coordinates must be non-null to hide this hint, so a fix missing either one
            // still counts as no fix.
            if (lastLat == null || lastLng == null) {
                Text(
                    "Acquiring location fix…",
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The MutableState objects are passed rather than their values, so writes made by the
            // content composable are seen here, and the reverse.
            CivilianHomeScreenContent(PaddingValues(), vm, state, ctx, lastLatState, lastLngState,
                selectionLabelState, showPanicPickerState, showEndPanicState, permissionDeniedState, perm)
        }
    }

    // The picker flag is cleared before vm is called, so the dialog closes even if the call takes
    // time. Confirm in the picker is already disabled with nothing checked, and the isNotEmpty
    // guard also covers an empty list.
    if (showPanicPicker) {
        PanicScopePicker(
            onCancel = { showPanicPicker = false },
            onConfirm = { picked ->
                showPanicPicker = false
                if (picked.isNotEmpty()) {
                    // The label follows PANIC_TARGETS order, not the order of clicks. Checking
                    // fire and then police gives "Police Responders, Fire Responders (5 km)" and
                    // the codes ["police", "fire"].
                    selectionLabel = picked.joinToString(", ") { it.label } +
                        " (5 km)"
                    // The coordinates may still be null here if no fix has arrived, and they are
                    // passed through as they are. The third argument is always null from this
                    // screen.
                    vm.triggerCivilianPanic(
                        lastLat,
                        lastLng,
                        null,
                        picked.map { it.code },
                    )
                }
            },
        )
    }

    // The dialog only returns a trimmed, non-blank reason, so vm.endCivilianPanic never receives
    // an empty string from this path.
    if (showEndPanic) {
        EndPanicDialog(
            onCancel = { showEndPanic = false },
            onConfirm = { reason ->
                showEndPanic = false
                vm.endCivilianPanic(reason)
            },
        )
    }
}

/**
 * Asks for a short reason before ending the panic. The reason is capped at
 * 500 characters and must not be blank.
 */
@Composable
private fun EndPanicDialog(
    onCancel: () -> Unit,
    onConfirm: (reason: String) -> Unit,
) {
    // The reason lives inside the dialog, which leaves composition when showEndPanic becomes
    // false. Each opening therefore starts with an empty field.
    var reason by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("End panic?") },
        text = {
            Column {
                Text(
                    "What was the panic for? A short description helps your " +
                    "security firm log the incident.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // take(500) also cuts pasted text, so pasting 620 characters keeps the first 500.
                // The counter below shows the untrimmed length, spaces included.
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it.take(500) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Reason (required for security dispatches)") },
                    maxLines = 4,
                    minLines = 2,
                )
                Text(
                    "${reason.length}/500",
                    modifier = Modifier.padding(top = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = { onConfirm(reason.trim()) },
                enabled = reason.trim().isNotEmpty(),
            ) { Text("End Panic") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}

/**
 * Visual + copy info per panic target.
 */
private data class PanicTarget(
    val code: String,
    val label: String,
    val color: Color,
)

/**
 * The list order sets both the checkbox order and the order of codes sent to the view model. The
 * code strings are what vm.triggerCivilianPanic receives; the labels are only shown to the user.
 */
private val PANIC_TARGETS = listOf(
    PanicTarget("police",              "Police Responders",           Color(0xFF1E40AF)),
    PanicTarget("security_controlroom","Security Control Room",       Color(0xFF15803D)),
    PanicTarget("security",            "Security Responders",         Color(0xFF15803D)),
    PanicTarget("medical",             "Medical Responders",          Color(0xFFB91C1C)),
    PanicTarget("fire",                "Fire Responders",             Color(0xFFD97706)),
    PanicTarget("nw",                  "Neighbourhood Watch",         Color(0xFF0F766E)),
)

/**
 * Multi-select dialog of responder classes; confirms with the checked ones.
 */
@Composable
private fun PanicScopePicker(
    onCancel: () -> Unit,
    onConfirm: (List<PanicTarget>) -> Unit,
) {
    /**
     * Unchecking a box stores false rather than removing the key. That is why the confirm check
     * uses any { it } instead of isNotEmpty. Like the reason field, the map is reset each time the
     * picker opens.
     */
    val selection = remember { mutableStateMapOf<String, Boolean>() }
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Send panic to…") },
        text = {
            Column {
                Text(
                    "Pick one or more responder classes within 5 km.",
                    modifier = Modifier.padding(bottom = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // A target with no entry in the map reads as null, and the == true comparison
                // treats null as unchecked.
                PANIC_TARGETS.forEach { target ->
                    val checked = selection[target.code] == true
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Each checkbox writes under its target's code, so two targets with the
                        // same colour still keep separate checked states.
                        androidx.compose.material3.Checkbox(
                            checked = checked,
                            onCheckedChange = { selection[target.code] = it },
                            colors = androidx.compose.material3.CheckboxDefaults
                                .colors(checkedColor = target.color),
                        )
                        Spacer(Modifier.width(4.dp))
                        // Coloured dot in the target's colour.
                        Box(
                            modifier = Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(target.color),
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(target.label, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onConfirm(PANIC_TARGETS.filter { selection[it.code] == true })
                },
                enabled = selection.values.any { it },
            ) { Text("Send Panic") }
        },
        dismissButton = { TextButton(onClick = onCancel) { Text("Cancel") } },
    )
}

/**
 * Renders a full-width clickable card with a circular icon badge, a title and a subtitle. The
 * badge background is the given colour at 18% alpha behind an icon in the full colour. The icon
 * has no content description, so screen readers rely on the title and subtitle text.
 */
@Composable
internal fun CivilianTile(
    title: String,
    subtitle: String,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    color: Color,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(color.copy(alpha = 0.18f)),
                contentAlignment = Alignment.Center,
            ) { Icon(imageVector = icon, contentDescription = null, tint = color) }
            Spacer(Modifier.width(16.dp))
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(subtitle, style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/**
 * Reports a location to onResult through Play Services task listeners, which run on the main
 * thread by default. Every branch ends by calling onResult once, with either coordinates or nulls.
 */
internal fun fetchLocation(ctx: android.content.Context, onResult: (Double?, Double?) -> Unit) {
    val client = LocationServices.getFusedLocationProviderClient(ctx)
    // Ask for a fresh high-accuracy fix (max age zero, 12 s timeout). If that
    // yields nothing, fall back to the last known location; on failure the
    // result is null.
    val request = CurrentLocationRequest.Builder()
        .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
        .setMaxUpdateAgeMillis(0L)
        .setDurationMillis(12_000L)
        .build()
    // The null cancellation token means this request cannot be cancelled from here. The 12 s
    // duration limits how long the request waits for a fix.
    client.getCurrentLocation(request, null)
        .addOnSuccessListener { loc ->
            if (loc != null) {
                onResult(loc.latitude, loc.longitude)
            } else {
                // Only a null success result reaches this fallback. A failure of the fresh request
                // goes straight to the outer failure listener and never tries lastLocation.
                client.lastLocation
                    .addOnSuccessListener { last -> onResult(last?.latitude, last?.longitude) }
                    .addOnFailureListener { onResult(null, null) }
            }
        }
        .addOnFailureListener { onResult(null, null) }
}
