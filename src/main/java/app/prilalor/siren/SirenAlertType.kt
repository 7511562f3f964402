package app.prilalor.siren

// In-source stand-in for the Siren for Android library's alert types.

/**
 * How Siren announces a newer version:
 * FORCE shows a dialog that cannot be dismissed, with "Update" only;
 * OPTION adds "Next time"; SKIP adds "Skip this version" as well;
 * NONE shows nothing and reports the message to ISirenListener.onDetectNewVersionWithoutAlert.
 */
enum class SirenAlertType {
    FORCE,
    OPTION,
    SKIP,
    NONE
}
