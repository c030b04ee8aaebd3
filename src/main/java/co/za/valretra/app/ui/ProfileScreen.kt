package co.za.valretra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The signed-in user's name, email and role. */
@Composable
fun ProfileScreen(state: AuthState, vm: AuthViewModel, modifier: Modifier = Modifier) {
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TitleWithBack("Profile", vm)
        Text(state.fullName ?: state.email.substringBefore('@'), style = MaterialTheme.typography.titleMedium)
        Text(state.email, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text("Role: ${state.role}", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A screen's title after a back arrow that leads Home, as on Active Panics. */
@Composable
internal fun TitleWithBack(title: String, vm: AuthViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { vm.navigate(Screen.Home) }) { backIcon() }
        Text(title, style = MaterialTheme.typography.titleLarge)
    }
}
