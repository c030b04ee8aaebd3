/*
 * Card body shown for an active panic: a warning icon and message in a row, then a full-width
 * green button. The button does no work itself; it only sets the shared showEndPanic flag to true,
 * and whatever owns that MutableState acts on it. While state.loading is true the button is
 * disabled, so the flag cannot be set during a load.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Holds the state only to read its loading flag; showEndPanic is shared with the caller, which
 * reads the change.
 */
internal class CardPanicContent(
    private val state: AuthState,
    private val showEndPanic: MutableState<Boolean>,
) : @Composable() ((ColumnScope) -> Unit) {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Warning,
                    contentDescription = null,
                    tint = Color.White,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "Panic is active — responders are on the way.",
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(8.dp))
            Button(
                onClick = { showEndPanic.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.loading,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF15803D),
                    ),
                content = { Text("End my panic") },
            )
        }
    }
}
