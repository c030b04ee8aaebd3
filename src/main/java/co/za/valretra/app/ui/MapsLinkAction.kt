/*
 * Opens map directions to a fixed point when invoked as a click handler.
 */
package co.za.valretra.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class MapsLinkAction(private val lat: Double?, private val lng: Double?, private val ctx: Context) : () -> Unit {
    override fun invoke() {
        val url = "https://www.google.com/maps/dir/?api=1&destination=${lat},${lng}"
        // Any launch failure is swallowed, so the tap simply does nothing.
        try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } catch (_: Exception) {}
    }
}
