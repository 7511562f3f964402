package app.prilalor.ui.Utils

/**
 * Only a type: SignUpActivity declares a `GpsTracker?` field and never assigns it, since its
 * location comes from FusedLocationProviderClient. No caller uses any member, so it has none.
 */
class GpsTracker
