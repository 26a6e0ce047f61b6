/*
 * Picks and renders one ID-verification screen from the coordinator's current screen state, and
 * sends user actions back to the coordinator as callbacks. The composable reads several
 * coordinator state flows, then branches on the screen type: the entry/document picker, the lookup
 * form and selfie steps, the wallet launch and waiting steps, and the result screens for a failed
 * lookup, a failed wallet sign-in or a decline. The private helpers build the optional "use
 * another method" action, which returns to the entry screen, and open the wallet's authorize URL
 * in Custom Tabs or a plain browser intent. Whether a fallback action exists depends on the
 * configuration, so several buttons get a null handler and label.
 */
package me.didit.sdk.features.idmethods.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import me.didit.sdk.R
import me.didit.sdk.core.utils.SdkLogger
import me.didit.sdk.features.idmethods.IdMethodScreen
import me.didit.sdk.features.idmethods.IdMethodsConfiguration
import me.didit.sdk.features.idmethods.IdMethodsCoordinator
import me.didit.sdk.features.idmethods.IdVerificationMethod
import me.didit.sdk.features.idmethods.LookupOutcome

/**
 * Renders the ID-methods step for the screen currently held by [coordinator].
 */
@Composable
fun IdMethodsStepView(
    coordinator: IdMethodsCoordinator,
    countryCode: String,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onChangeCountry: (() -> Unit)?,
    /** Used as the declined screen's action when no other method is available. */
    onExit: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Captured once here so the wallet callbacks below can launch a browser outside composition.
    val context = LocalContext.current
    // Each collected value recomposes this view when its flow emits, so the branch and the data
    // shown follow the coordinator's state.
    val configuration by coordinator.configuration.collectAsState()
    val screen by coordinator.screen.collectAsState()
    val isSubmitting by coordinator.isSubmitting.collectAsState()
    val lookupValues by coordinator.lookupValues.collectAsState()
    val attemptsUsed by coordinator.attemptsUsed.collectAsState()
    val lookupFailure by coordinator.lookupFailure.collectAsState()
    val authorizeUrl by coordinator.authorizeUrl.collectAsState()
    val reportedMaxAttempts by coordinator.reportedMaxAttempts.collectAsState()
    val lookupRetryAllowed by coordinator.lookupRetryAllowed.collectAsState()

    // The delegated screen value is copied into a local so the branches can smart-cast it and read
    // subtype fields such as providerId and method.
    when (val current = screen) {
        is IdMethodScreen.Entry, is IdMethodScreen.DocumentChooser -> {
            // The entry and the document sub-method chooser share the same picker; only the
            // methods it lists differ.
            val documentMode = current is IdMethodScreen.DocumentChooser

            // The document chooser lists only the document groups, and the entry lists the full
            // set of groups.
            val visibleGroups = if (documentMode) {
                configuration.documentGroups()
            } else {
                configuration.groups()
            }

            IdMethodsEntryScreen(
                groups = visibleGroups,
                countryCode = countryCode,
                // The wallet picker is never shown in document mode.
                isWalletPicker = !documentMode && configuration.isWalletPicker(),
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onChangeCountry = onChangeCountry,
                onSelect = coordinator::select,
                modifier = modifier,
            )
        }
        is IdMethodScreen.LookupForm -> {
            // Field values live in the coordinator: each edit goes through updateLookupValue and
            // comes back through lookupValues.
            IdLookupFormScreen(
                fields = configuration.lookupFields(),
                values = lookupValues,
                consent = configuration.lookupConsent(),
                isSubmitting = isSubmitting,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onValueChange = coordinator::updateLookupValue,
                onSubmit = coordinator::continueFromForm,
                onUseAnotherMethod = useAnotherMethodAction(
                    coordinator,
                    configuration,
                    IdVerificationMethod.ID_LOOKUP,
                ),
                modifier = modifier,
            )
        }
        is IdMethodScreen.LookupSelfieIntro -> {
            // Both actions only move the coordinator between lookup steps; nothing is submitted
            // from this screen.
            IdLookupSelfieIntroScreen(
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onTakeSelfie = coordinator::continueToSelfieCapture,
                onGoBack = coordinator::backToLookupForm,
                modifier = modifier,
            )
        }
        is IdMethodScreen.LookupSelfie -> {
            // The captured image reaches submitLookup as a Base64 string, and isSubmitting comes
            // back from the coordinator while that call runs.
            IdLookupSelfieScreen(
                isSubmitting = isSubmitting,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onSubmit = { imageBase64 -> coordinator.submitLookup(imageBase64) },
                onGoBack = coordinator::backToLookupForm,
                // Same exit as the form screen.
                onUseAnotherMethod = useAnotherMethodAction(
                    coordinator,
                    configuration,
                    IdVerificationMethod.ID_LOOKUP,
                ),
                modifier = modifier,
            )
        }
        is IdMethodScreen.LookupFailed -> {
            // The limit shown comes from the configuration, with the server-reported maximum
            // passed in; for example, 2 attempts used and a limit of 3 fill the hint's two format
            // arguments as 2 and 3.
            val maxAttempts = configuration.maxAttempts(reportedMaxAttempts)
            // Only PROVIDER_ERROR uses the provider-error texts; any other outcome, null included,
            // shows the no-match texts.
            val providerError = lookupFailure == LookupOutcome.PROVIDER_ERROR
            // The document fallback label and its handler use the same condition, so both are
            // present or both are null.
            IdMethodResultScreen(
                tone = MethodResultTone.WARNING,
                title = stringResource(
                    if (providerError) R.string.id_methods_provider_error_title
                    else R.string.id_methods_no_match_title
                ),
                description = stringResource(
                    if (providerError) R.string.id_methods_provider_error_description
                    else R.string.id_methods_no_match_description
                ),
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                modifier = modifier,
                attemptsHint = stringResource(
                    R.string.id_methods_no_match_attempts,
                    attemptsUsed,
                    maxAttempts,
                ),
                // The retry action is withheld when the coordinator no longer allows a retry.
                primaryLabel = stringResource(R.string.id_methods_no_match_retry)
                    .takeIf { lookupRetryAllowed },
                onPrimary = coordinator::retryLookup.takeIf { lookupRetryAllowed },
                fallbackLabel = stringResource(R.string.id_methods_use_document_instead)
                    .takeIf { configuration.canFallBackToDocument(IdVerificationMethod.ID_LOOKUP) },
                onFallback = coordinator::goToDocuments
                    .takeIf { configuration.canFallBackToDocument(IdVerificationMethod.ID_LOOKUP) },
            )
        }
        is IdMethodScreen.WalletLaunch -> {
            // The coordinator only hears about the wallet opening when a URL exists and a launch
            // actually started. If the scheme is rejected or no browser is found, didOpenWallet is
            // not called.
            WalletLaunchScreen(
                provider = configuration.provider(current.providerId),
                authorizeUrl = authorizeUrl,
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onContinue = {
                    val url = authorizeUrl
                    if (url != null && openInBrowser(context, url)) {
                        // Called only after a successful launch.
                        coordinator.didOpenWallet(current.providerId)
                    }
                },
                onUseAnotherMethod = useAnotherMethodAction(
                    coordinator,
                    configuration,
                    IdVerificationMethod.WALLET,
                    current.providerId,
                ),
                modifier = modifier,
            )
        }
        is IdMethodScreen.WalletWaiting -> {
            // Copied to a local so the null check and the lambda below use one stable value. With
            // no URL, onReopenWallet is null, and a failed reopen is ignored.
            val url = authorizeUrl
            WalletWaitingScreen(
                provider = configuration.provider(current.providerId),
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                onReopenWallet = url?.let { target ->
                    { openInBrowser(context, target) }
                },
                onUseAnotherMethod = useAnotherMethodAction(
                    coordinator,
                    configuration,
                    IdVerificationMethod.WALLET,
                    current.providerId,
                ),
                modifier = modifier,
            )
        }
        is IdMethodScreen.WalletFailed -> {
            // Every button on this screen is tied to the provider that failed, so retry restarts
            // sign-in with that same provider's id.
            val provider = configuration.provider(current.providerId)
            // Computed once because it decides both the fallback label and its handler below.
            val canFallBackToDocument = configuration.canFallBackToDocument(IdVerificationMethod.WALLET)
            // The fallback prefers the document path. Otherwise it offers "use another method"
            // only when an alternative exists, and if neither applies, both the label and the
            // handler are null.
            IdMethodResultScreen(
                tone = MethodResultTone.WARNING,
                title = stringResource(R.string.id_methods_wallet_failed_title),
                description = stringResource(R.string.id_methods_wallet_failed_description),
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                modifier = modifier,
                primaryLabel = stringResource(R.string.id_methods_wallet_retry, provider.name),
                onPrimary = { coordinator.startWalletSignIn(provider.id) },
                fallbackLabel = (
                    if (canFallBackToDocument) stringResource(R.string.id_methods_use_document_instead)
                    else useAnotherMethodAction(coordinator, configuration, IdVerificationMethod.WALLET, current.providerId)
                        ?.let { stringResource(R.string.id_methods_use_another_method) }
                ),
                onFallback = when {
                    // Matches the label branch above, so the text and the action always agree.
                    canFallBackToDocument -> coordinator::goToDocuments
                    else -> useAnotherMethodAction(
                        coordinator,
                        configuration,
                        IdVerificationMethod.WALLET,
                        current.providerId,
                    )
                },
            )
        }
        is IdMethodScreen.Declined -> {
            // The label and the handler both depend on hasAlternativeMethod, so "use another
            // method" returns to the entry screen while "go back" calls onExit.
            IdMethodResultScreen(
                tone = MethodResultTone.DANGER,
                title = stringResource(R.string.id_methods_declined_title),
                description = stringResource(R.string.id_methods_declined_description),
                currentFeatureIndex = currentFeatureIndex,
                totalFeatures = totalFeatures,
                onClose = onClose,
                modifier = modifier,
                fallbackLabel = stringResource(
                    if (configuration.hasAlternativeMethod(current.method, current.providerId)) {
                        // An alternative method exists, so the handler below goes to the entry
                        // screen.
                        R.string.id_methods_use_another_method
                    } else {
                        // No alternative exists, so the handler below falls back to onExit.
                        R.string.common_go_back
                    }
                ),
                onFallback = useAnotherMethodAction(
                    coordinator,
                    configuration,
                    current.method,
                    current.providerId,
                ) ?: onExit,
            )
        }
        else -> Unit
    }
}

/**
 * Returns a lambda that sends the coordinator to the entry screen, or null when the configuration
 * reports no other method besides the current one (and provider, for wallets). Callers use null to
 * hide the action or to substitute another one.
 */
private fun useAnotherMethodAction(
    coordinator: IdMethodsCoordinator,
    configuration: IdMethodsConfiguration,
    current: IdVerificationMethod,
    providerId: String? = null,
): (() -> Unit)? {
    // providerId defaults to null, which is what the lookup screens pass.
    return if (configuration.hasAlternativeMethod(current, providerId)) {
        { coordinator.goToEntry() }
    } else {
        null
    }
}

/**
 * Opens the URL and reports whether any launch started without throwing. It tries a Custom Tab
 * first and falls back to a plain ACTION_VIEW intent.
 */
private fun openInBrowser(context: Context, url: String): Boolean {
    val uri = Uri.parse(url)
    if (uri.scheme != "https" && uri.scheme != "http") {
        // The log line is written only when SDK logging is enabled, and the URL itself is never
        // logged.
        if (SdkLogger.isEnabled) {
            Log.e("DiditSDK", "[IdMethods] Refusing to open a non-http wallet URL")
        }
        return false
    }
    return try {
        val customTabs = CustomTabsIntent.Builder().build()
        // FLAG_ACTIVITY_NEW_TASK lets the launch work when the context is not an Activity, since
        // starting an activity from a non-Activity context requires a new task.
        customTabs.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        customTabs.launchUrl(context, uri)
        true
    } catch (_: Exception) {
        // Reached when the Custom Tabs launch throws, for example when no activity can handle it,
        // so a plain view intent gets a second chance.
        try {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            true
        } catch (_: Exception) {
            // Both launch paths failed, so the caller gets false and does not advance the wallet
            // flow.
            if (SdkLogger.isEnabled) {
                Log.e("DiditSDK", "[IdMethods] No browser available for the wallet sign-in")
            }
            false
        }
    }
}
