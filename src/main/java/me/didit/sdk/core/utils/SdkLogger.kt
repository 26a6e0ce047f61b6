package me.didit.sdk.core.utils

/**
 * Whether the SDK writes its diagnostic logs. Callers read it both as a property
 * (`SdkLogger.isEnabled`) and as a call (`SdkLogger.isEnabled()`); both read the same flag.
 */
object SdkLogger {
    @get:JvmName("enabledFlag")
    var isEnabled: Boolean = false

    fun isEnabled(): Boolean = isEnabled
}
