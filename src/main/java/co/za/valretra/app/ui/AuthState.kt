package co.za.valretra.app.ui

/** The screens that ValreTraApp shows, one at a time. */
enum class Screen { Login, Home, ActivePanics, Profile, Emergency, VoiceAssistant }

/**
 * What the screens show of the signed-in user and the last backend call. A non-null
 * activePanicExpiresAt marks the user's own panic as active.
 */
data class AuthState(
    val screen: Screen = Screen.Login,
    val email: String = "",
    val fullName: String? = null,
    val role: String? = null,
    val loading: Boolean = false,
    val toast: String? = null,
    val error: String? = null,
    val lastLat: Double? = null,
    val lastLng: Double? = null,
    val panicRadiusKm: Int = 5,
    val activePanicExpiresAt: String? = null,
    val activePanicBroadcastId: String? = null,
)
