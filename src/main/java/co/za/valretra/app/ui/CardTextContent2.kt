/*
 * Card body that draws the given text unchanged, in white with 12 dp padding; its output matches
 * CardTextContent1.
 */
package co.za.valretra.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Implements the composable ColumnScope function type, so an instance can be passed where such a
 * lambda is expected.
 */
internal class CardTextContent2(
    private val text: String,
) : @Composable() ((ColumnScope) -> Unit) {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(text, modifier = Modifier.padding(12.dp), color = Color.White)
    }
}
