package me.didit.sdk.core.ml

/**
 * A detector's runtime (its engine library) cannot run on this device. Unlike a bad model file,
 * downloading the model again cannot help, so the detection managers go straight to manual capture.
 */
internal class DetectorRuntimeUnavailableException(message: String, cause: Throwable? = null) : Exception(message, cause)
