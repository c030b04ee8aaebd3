package co.za.valretra.app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONArray

private val SERVICE_CONTACTS = listOf("Police" to "10111", "EMS" to "10177", "Fire" to "10177")

/**
 * Tap-to-call rows: the emergency services, then the contacts the user added, which are kept in
 * SharedPreferences. A tap opens the dialer, so no call permission is needed.
 */
@Composable
fun EmergencyContactsScreen(vm: AuthViewModel, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("emergency_contacts", Context.MODE_PRIVATE) }
    var own by remember { mutableStateOf(loadContacts(prefs)) }
    var name by remember { mutableStateOf("") }
    var number by remember { mutableStateOf("") }
    Column(modifier.padding(16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TitleWithBack("Emergency contacts", vm)
        (SERVICE_CONTACTS + own).forEach { (label, tel) ->
            Card(onClick = { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$tel"))) }, Modifier.fillMaxWidth()) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Phone, contentDescription = null)
                    Spacer(Modifier.width(12.dp))
                    Text(label, Modifier.weight(1f))
                    Text(tel, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Text("Add your own", style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Name") }, singleLine = true)
        OutlinedTextField(number, { number = it }, Modifier.fillMaxWidth(), label = { Text("Number") }, singleLine = true)
        Button(
            onClick = {
                own = own + (name.trim() to number.trim())
                prefs.edit().putString("contacts", JSONArray(own.map { JSONArray(listOf(it.first, it.second)) }).toString()).apply()
                name = ""
                number = ""
            },
            enabled = name.isNotBlank() && number.isNotBlank(),
        ) { Text("Add") }
    }
}

private fun loadContacts(prefs: SharedPreferences): List<Pair<String, String>> {
    val saved = JSONArray(prefs.getString("contacts", "[]"))
    return List(saved.length()) { saved.getJSONArray(it).let { c -> c.getString(0) to c.getString(1) } }
}
