package buzz.flicka.tv

/**
 * Build constants, as the Android build would generate them.
 */
object BuildConfig {
    const val VERSION_CODE = 133
    const val VERSION_NAME = "1.3.3"
    const val APP_VARIANT = "full"
}
