@file:JvmName("MainActivityKt")

package co.za.valretra.app

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * This is a fixed dark palette. Colour roles not set here keep the darkColorScheme defaults, for
 * example tertiary and the container colours.
 */
internal val FwDarkColors: ColorScheme =
    darkColorScheme(
        primary = Color(0xFF3B82F6),
        onPrimary = Color.White,
        secondary = Color(0xFF7C3AED),
        background = Color(0xFF05080F),
        onBackground = Color(0xFFE5E7EB),
        surface = Color(0xFF0A0F1A),
        onSurface = Color(0xFFE5E7EB),
        surfaceVariant = Color(0xFF111827),
        onSurfaceVariant = Color(0xFF94A3B8),
        error = Color(0xFFEF4444),
        onError = Color.White,
    )
