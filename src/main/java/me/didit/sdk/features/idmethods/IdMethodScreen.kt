package me.didit.sdk.features.idmethods

/** The screens of the ID-methods step. */
sealed class IdMethodScreen {
    data object Entry : IdMethodScreen()

    data object DocumentChooser : IdMethodScreen()

    data object LookupForm : IdMethodScreen()

    data object LookupSelfieIntro : IdMethodScreen()

    data object LookupSelfie : IdMethodScreen()

    data object LookupFailed : IdMethodScreen()

    data class WalletLaunch(val providerId: String) : IdMethodScreen()

    data class WalletWaiting(val providerId: String) : IdMethodScreen()

    data class WalletFailed(val providerId: String) : IdMethodScreen()

    data class Declined(val method: IdVerificationMethod, val providerId: String? = null) : IdMethodScreen()
}

/** Where an outcome leads: the end of the ID-methods step, or one of its screens. */
sealed class IdMethodDestination {
    data object Complete : IdMethodDestination()

    data class Screen(val screen: IdMethodScreen) : IdMethodDestination()
}
