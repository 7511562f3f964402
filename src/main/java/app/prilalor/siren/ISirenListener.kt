package app.prilalor.siren

// In-source stand-in for the Siren for Android library's listener (the library itself is not used).

/**
 * Receives the outcome of Siren.checkVersion. Every method runs on the main thread, from
 * checkVersion itself or from a click on the update dialog.
 */
interface ISirenListener {
    /** An update dialog has just been shown. */
    fun onShowUpdateDialog()

    /** The user pressed "Update"; the store page is being opened. */
    fun onLaunchGooglePlay()

    /** The user chose to skip this version; it is not offered again. */
    fun onSkipVersion()

    /** The user put the update off ("Next time", or back on a dialog that allows it). */
    fun onCancel()

    /** A newer version exists but its alert type is NONE, so no dialog was shown. */
    fun onDetectNewVersionWithoutAlert(message: String)

    /** The stored version JSON could not be read, or the app's own version could not be found. */
    fun onError(e: Exception)
}
