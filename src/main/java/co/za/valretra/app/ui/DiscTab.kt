/*
 * Pairs a label with a code that may be null; equality compares both fields.
 */
package co.za.valretra.app.ui

internal data class DiscTab(
    val code: String?,
    val label: String,
)
