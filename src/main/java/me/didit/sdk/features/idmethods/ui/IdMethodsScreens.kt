package me.didit.sdk.features.idmethods.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import me.didit.sdk.features.idmethods.MethodGroup
import me.didit.sdk.features.idmethods.MethodOption
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.models.session.WalletProvider
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.ScreenContainer

// SHELL written with the document step so that IdMethodsStepView compiles: the seven screens it
// shows, with the parameters it passes. Each shows only the step header (progress and close); the
// ID-methods work replaces this file with the screens themselves.

enum class MethodResultTone { WARNING, DANGER }

@Composable
private fun ShellScreen(currentFeatureIndex: Int, totalFeatures: Int, onClose: (() -> Unit)?, modifier: Modifier) {
    ScreenContainer(modifier = modifier) {
        FeatureStepsHeader(currentStep = currentFeatureIndex + 1, totalSteps = totalFeatures, onClose = onClose)
    }
}

@Composable
fun IdMethodsEntryScreen(
    groups: List<MethodGroup>,
    countryCode: String,
    isWalletPicker: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onChangeCountry: (() -> Unit)?,
    onSelect: (MethodOption) -> Unit,
    modifier: Modifier = Modifier,
) = ShellScreen(currentFeatureIndex, totalFeatures, onClose, modifier)

@Composable
fun IdLookupFormScreen(
    fields: List<LookupRequestField>,
    values: Map<String, String>,
    consent: String,
    isSubmitting: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onValueChange: (String, String) -> Unit,
    onSubmit: () -> Unit,
    onUseAnotherMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) = ShellScreen(currentFeatureIndex, totalFeatures, onClose, modifier)

@Composable
fun IdLookupSelfieIntroScreen(
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onTakeSelfie: () -> Unit,
    onGoBack: () -> Unit,
    modifier: Modifier = Modifier,
) = ShellScreen(currentFeatureIndex, totalFeatures, onClose, modifier)

@Composable
fun IdLookupSelfieScreen(
    isSubmitting: Boolean,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onSubmit: (String) -> Unit,
    onGoBack: () -> Unit,
    onUseAnotherMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) = ShellScreen(currentFeatureIndex, totalFeatures, onClose, modifier)

@Composable
fun IdMethodResultScreen(
    tone: MethodResultTone,
    title: String,
    description: String,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    modifier: Modifier = Modifier,
    attemptsHint: String? = null,
    primaryLabel: String? = null,
    onPrimary: (() -> Unit)? = null,
    fallbackLabel: String? = null,
    onFallback: (() -> Unit)? = null,
) = ShellScreen(currentFeatureIndex, totalFeatures, onClose, modifier)

@Composable
fun WalletLaunchScreen(
    provider: WalletProvider,
    authorizeUrl: String?,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onContinue: () -> Unit,
    onUseAnotherMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) = ShellScreen(currentFeatureIndex, totalFeatures, onClose, modifier)

@Composable
fun WalletWaitingScreen(
    provider: WalletProvider,
    currentFeatureIndex: Int,
    totalFeatures: Int,
    onClose: (() -> Unit)?,
    onReopenWallet: (() -> Unit)?,
    onUseAnotherMethod: (() -> Unit)?,
    modifier: Modifier = Modifier,
) = ShellScreen(currentFeatureIndex, totalFeatures, onClose, modifier)
