package app.prilalor.siren

// In-source stand-in for the Siren for Android library's check types.

/**
 * When Siren checks. IMMEDIATELY checks on every call to Siren.checkVersion.
 */
enum class SirenVersionCheckType {
    IMMEDIATELY
}
