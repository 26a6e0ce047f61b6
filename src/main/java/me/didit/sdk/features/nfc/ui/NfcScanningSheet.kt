/*
 * Shows a modal bottom sheet that tracks an NFC document read by collecting progress, result and
 * error state from the coordinator's nfcManager and passing outcomes back to the coordinator. The
 * current read phase decides the title, the description, the centre animation (pulsing rings or a
 * checkmark) and how the dot bar draws. Haptic pulses fire when authentication starts and when a
 * result arrives. The sheet springs up over a touch-blocking scrim, and Cancel reports
 * SessionCancelled through the same handleReadError path that read errors use.
 */
package me.didit.sdk.features.nfc.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import me.didit.sdk.R
import me.didit.sdk.features.nfc.NfcCoordinator
import me.didit.sdk.features.nfc.models.NfcError
import me.didit.sdk.features.nfc.models.NfcReadPhase
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Bottom sheet shown during active NFC scanning and data transfer:
 * - Waiting / auth / read phases: NFC icon with pulsing wave rings
 * - Success: green circle checkmark with a scale-bounce animation
 * - Dot progress bar below the description text
 */
@Composable
fun NfcScanningSheet(coordinator: NfcCoordinator) {
    // collectAsState turns each flow into Compose state, so every emission recomposes this sheet.
    // The context is captured here because the effects below run outside composition and need it
    // for the vibrator service.
    val manager = coordinator.nfcManager
    val progress by manager.progress.collectAsState()
    val readResult by manager.readResult.collectAsState()
    val error by manager.error.collectAsState()
    val context = LocalContext.current

    // Handle completion / error side effects
    LaunchedEffect(readResult) {
        // The effect is keyed on readResult, so it runs again only when the value changes. A null
        // value does nothing, and the same result is not handed over twice while it stays
        // unchanged.
        if (readResult != null) {
            triggerHaptic(context, 100)
            // The `!!` is needed because a delegated `by` property is not smart-cast after the
            // null check.
            coordinator.handleReadSuccess(readResult!!)
        }
    }
    LaunchedEffect(error) {
        // Keyed on error like the result effect above: it reports each distinct non-null error
        // once, and a null value leaves the coordinator alone.
        if (error != null) {
            coordinator.handleReadError(error!!)
        }
    }

    // Haptic feedback when moving to AUTHENTICATING phase
    LaunchedEffect(progress.phase) {
        // Keyed on the phase, so this 50 ms pulse fires once on each entry into AUTHENTICATING.
        // The result pulse above is 100 ms.
        if (progress.phase == NfcReadPhase.AUTHENTICATING) {
            triggerHaptic(context, 50)
        }
    }

    // Back-press handler (currently disabled)
    BackHandler(enabled = false) {
        // When enabled, back presses would report the same SessionCancelled error as the Cancel
        // button.
        coordinator.handleReadError(NfcError.SessionCancelled)
    }

    // Spring-in entrance: sheet slides up, scrim fades in
    var visible by remember { mutableStateOf(false) }
    // visible starts false, so the first frame draws the sheet 400 dp down with a clear scrim.
    // Flipping it after first composition gives both animations a change to run. The Unit key runs
    // this once each time the sheet enters composition.
    LaunchedEffect(Unit) { visible = true }

    // A damping ratio of 0.5 is under-damped, so the sheet overshoots slightly above its resting
    // position before it settles at 0 dp.
    val sheetOffset by animateDpAsState(
        targetValue = if (visible) 0.dp else 400.dp,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 1500f),
        label = "sheet_offset",
    )
    // The scrim reaches 50% black over 300 ms.
    val scrimAlpha by animateFloatAsState(
        targetValue = if (visible) 0.5f else 0f,
        animationSpec = tween(durationMillis = 300),
        label = "scrim_alpha",
    )

    // Full-screen dimmed overlay
    Box(modifier = Modifier.fillMaxSize()) {
        // Scrim
        val scrimInteractionSource = remember { MutableInteractionSource() }
        // The clickable with no indication consumes taps without a ripple, so nothing behind the
        // sheet reacts. The empty lambda means tapping the scrim does not dismiss the sheet.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = scrimAlpha))
                .clickable(interactionSource = scrimInteractionSource, indication = null) { /* blocks touches */ },
        )

        // Sheet content
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = sheetOffset)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = DiditDimensions.radiusLarge, topEnd = DiditDimensions.radiusLarge))
                .background(ThemeManager.background)
                .padding(horizontal = DiditDimensions.spacingLG)
                .padding(top = DiditDimensions.spacingXXL, bottom = DiditDimensions.spacingLG),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Title
            Spacer(Modifier.height(DiditDimensions.spacingSM))
            // This `when` is an expression with no else branch, so a new NfcReadPhase value fails
            // to compile until every phase-based `when` here handles it. ERROR shows an empty
            // title.
            Text(
                text = when (progress.phase) {
                    NfcReadPhase.WAITING -> stringResource(R.string.nfc_sheet_title_ready)
                    NfcReadPhase.AUTHENTICATING -> stringResource(R.string.nfc_message_authenticating)
                    NfcReadPhase.READING -> stringResource(R.string.nfc_message_hold_still)
                    NfcReadPhase.SUCCESS -> stringResource(R.string.nfc_message_success)
                    NfcReadPhase.ERROR -> ""
                },
                modifier = Modifier.fillMaxWidth(),
                style = DiditTypography.title,
                color = ThemeManager.primary,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // Center animation area (icon / waves / checkmark)
            NfcSheetAnimation(phase = progress.phase)

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // Description text
            Text(
                text = when (progress.phase) {
                    // WAITING and AUTHENTICATING share the hold-document instruction. Only READING
                    // and SUCCESS change the description.
                    NfcReadPhase.WAITING -> stringResource(R.string.nfc_message_hold_document)
                    NfcReadPhase.AUTHENTICATING -> stringResource(R.string.nfc_message_hold_document)
                    NfcReadPhase.READING -> stringResource(R.string.nfc_sheet_reading_progress)
                    NfcReadPhase.SUCCESS -> stringResource(R.string.nfc_upload_success)
                    NfcReadPhase.ERROR -> ""
                },
                style = DiditTypography.body,
                color = ThemeManager.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = DiditDimensions.spacingLG),
            )

            Spacer(Modifier.height(DiditDimensions.spacingXL))

            // Dot progress bar (10 dots, hidden during WAITING)
            NfcDotProgressBar(
                progress = when (progress.phase) {
                    // WAITING passes 0 even though the bar is hidden. SUCCESS forces 1 so all ten
                    // dots fill whatever overallProgress last reported. Other phases pass
                    // overallProgress through, for example 0.47 gives 4 filled dots.
                    NfcReadPhase.WAITING -> 0f
                    NfcReadPhase.SUCCESS -> 1f
                    else -> progress.overallProgress
                },
                isIndeterminate = progress.phase == NfcReadPhase.AUTHENTICATING,
                isVisible = progress.phase != NfcReadPhase.WAITING,
            )

            Spacer(Modifier.height(DiditDimensions.spacingXXL))

            // Cancel button
            SecondaryButton(
                text = stringResource(R.string.common_cancel),
                onClick = { coordinator.handleReadError(NfcError.SessionCancelled) },
            )

            // A spacer with only navigationBarsPadding has the height of the system navigation
            // bar, which keeps the Cancel button above it.
            Spacer(Modifier.navigationBarsPadding())
        }
    }
}

@Composable
private fun NfcSheetAnimation(phase: NfcReadPhase) {
    // The fixed 140 dp box keeps the sheet's height steady when the content switches between waves
    // and the checkmark.
    Box(
        modifier = Modifier.size(140.dp),
        contentAlignment = Alignment.Center,
    ) {
        when (phase) {
            // Every scanning phase uses the same wave visual, and only the cycle length differs.
            NfcReadPhase.WAITING,
            NfcReadPhase.AUTHENTICATING,
            NfcReadPhase.READING,
            -> {
                // Waves pulse while waiting — faster speed during auth/reading
                val waveSpeedMs = when (phase) {
                    // Shorter cycles make the rings pulse faster as the read moves on: 2000 ms
                    // while waiting, 1500 ms while authenticating and 1200 ms while reading.
                    NfcReadPhase.AUTHENTICATING -> 1500
                    NfcReadPhase.READING -> 1200
                    else -> 2000
                }
                NfcIconWithWaves(speedMs = waveSpeedMs)
            }
            // The checkmark enters composition only here, so its scale-in plays each time SUCCESS
            // is reached.
            NfcReadPhase.SUCCESS -> {
                SuccessCheckmark()
            }
            else -> { /* Nothing shown on error */ }
        }
    }
}

/**
 * Icon with 3 expanding/fading rings.
 * - speedMs: ring cycle duration (WAITING=2000, AUTHENTICATING=1500, READING=1200)
 * - Ring 1 (inner): no delay
 * - Ring 2 (middle): 250ms delay
 * - Ring 3 (outer): 500ms delay
 */
@Composable
private fun NfcIconWithWaves(speedMs: Int) {
    // One infinite transition drives all six values on a shared clock. Each ring's alpha and scale
    // use an identical spec, so a ring fades exactly as it grows. Inside infiniteRepeatable, a
    // tween's delay repeats on every iteration. With speedMs 2000 the three rings therefore cycle
    // every 2000, 2250 and 2500 ms and drift in and out of step instead of keeping a fixed
    // stagger. During its delay a ring holds its initial alpha at scale 1.
    val infiniteTransition = rememberInfiniteTransition(
        label = "nfc_waves",
    )

    // Ring 1 (inner) — no delay
    val ring1Alpha by infiniteTransition.animateFloat(
        initialValue = 0.6f, targetValue = 0.1f,
        animationSpec = infiniteRepeatable(
            tween(speedMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "w1a",
    )
    // Scale changes only drawing, not layout. On the 80 dp ring, 1.3, 1.6 and 1.9 reach about 104,
    // 128 and 152 dp, so the outer ring draws past the 140 dp box without moving anything around
    // it.
    val ring1Scale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            tween(speedMs, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "w1s",
    )

    // Ring 2 (middle) — 250ms delay
    val ring2Alpha by infiniteTransition.animateFloat(
        initialValue = 0.4f, targetValue = 0.05f,
        animationSpec = infiniteRepeatable(
            tween(speedMs, delayMillis = 250, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "w2a",
    )
    val ring2Scale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.6f,
        animationSpec = infiniteRepeatable(
            tween(speedMs, delayMillis = 250, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "w2s",
    )

    // Ring 3 (outer) — 500ms delay, largest expansion
    val ring3Alpha by infiniteTransition.animateFloat(
        initialValue = 0.25f, targetValue = 0f,
        animationSpec = infiniteRepeatable(
            tween(speedMs, delayMillis = 500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "w3a",
    )
    val ring3Scale by infiniteTransition.animateFloat(
        initialValue = 1f, targetValue = 1.9f,
        animationSpec = infiniteRepeatable(
            tween(speedMs, delayMillis = 500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "w3s",
    )

    // Later children draw on top. The rings go outer first, then middle and inner, and the icon
    // paints over all of them.
    Box(
        modifier = Modifier.size(140.dp),
        contentAlignment = Alignment.Center,
    ) {
        // All three rings share the theme's button1 colour and differ only in alpha and scale.
        val ringColor = ThemeManager.button1

        // Outer ring
        Box(
            modifier = Modifier
                .size(80.dp)
                .scale(ring3Scale)
                .alpha(ring3Alpha)
                .border(2.dp, ringColor, CircleShape),
        )
        // Middle ring
        Box(
            modifier = Modifier
                .size(80.dp)
                .scale(ring2Scale)
                .alpha(ring2Alpha)
                .border(2.dp, ringColor, CircleShape),
        )
        // Inner ring
        Box(
            modifier = Modifier
                .size(80.dp)
                .scale(ring1Scale)
                .alpha(ring1Alpha)
                .border(2.dp, ringColor, CircleShape),
        )

        // Center: NFC reader icon at 80dp
        Icon(
            painter = painterResource(R.drawable.ic_nfc_reader),
            contentDescription = "NFC",
            modifier = Modifier.size(80.dp),
            tint = Color.Unspecified,
        )
    }
}

/**
 * Success checkmark — green circle with white checkmark,
 * spring bounce scale-in.
 */
@Composable
private fun SuccessCheckmark() {
    // remember keeps the Animatable across recompositions so the bounce is not reset midway. It
    // starts at 0, so the first frame draws nothing.
    val scale = remember { Animatable(0f) }

    // The Unit key plays the animation once per entry into composition. The 0.5 damping overshoots
    // past 1 briefly before it settles.
    LaunchedEffect(Unit) {
        scale.animateTo(
            targetValue = 1f,
            animationSpec = spring(
                dampingRatio = 0.5f,
                stiffness = 1500f,
            ),
        )
    }

    // The scale is applied to the wrapper, so the circle and the icon grow together while layout
    // stays at 64 dp.
    Box(
        modifier = Modifier
            .size(64.dp)
            .scale(scale.value),
        contentAlignment = Alignment.Center,
    ) {
        // Green circle background
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(CircleShape)
                .background(Color(0xFF34C759)),
        )
        // The 36 dp check sits centred inside the 64 dp circle.
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = "Success",
            modifier = Modifier.size(36.dp),
            tint = Color.White,
        )
    }
}

/**
 * 10-dot progress bar.
 * Filled dots = button1 color, unfilled = gray at 25% opacity.
 * In indeterminate mode (AUTHENTICATING), a shimmer sweeps across the dots.
 * Replaced by an empty spacer of the same height when not visible (WAITING phase).
 */
@Composable
private fun NfcDotProgressBar(
    progress: Float,
    isIndeterminate: Boolean = false,
    isVisible: Boolean = true,
) {
    // The 12 dp spacer matches dotSize, so the sheet keeps the same height when the bar appears
    // after WAITING. Only height is kept, since the row has no width to preserve in a centred
    // column.
    if (!isVisible) {
        // Maintain layout space but invisible
        Spacer(modifier = Modifier.height(12.dp))
        // The early return skips all remember and transition calls. Toggling visibility therefore
        // creates fresh animation state each time.
        return
    }

    val totalDots = 10
    // Truncation means a dot fills only once its whole tenth is reached: 0.47 gives 4.7 and then
    // 4, 0.99 gives 9, and only 1.0 gives all 10. coerceIn clamps out-of-range input, so 1.2 gives
    // 12 and then 10, and -0.1 gives -1 and then 0.
    val filledCount = (totalDots * progress).toInt().coerceIn(0, totalDots)
    val dotSize = 12.dp
    val dotSpacing = 6.dp
    val filledColor = ThemeManager.button1
    val unfilledColor = Color.Gray.copy(alpha = 0.25f)

    // In indeterminate mode progress and filledCount are ignored, and every dot uses button1 at a
    // varying alpha.
    if (isIndeterminate) {
        // === Shimmer animation: a wave of brightness sweeps left to right ===
        val infiniteTransition = rememberInfiniteTransition(label = "dots_shimmer")
        // The sweep runs linearly from -1 to 12 over 1500 ms, past both ends of dot indices 0 to
        // 9. By the end, dot 9 is 3 away and has dropped to the floor before the sweep restarts.
        val shimmerPhase by infiniteTransition.animateFloat(
            initialValue = -1f,
            targetValue = totalDots.toFloat() + 2f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 1500, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "shimmer",
        )

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(dotSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            for (i in 0 until totalDots) {
                // Compute distance from the shimmer wave center
                val distance = abs(i.toFloat() - shimmerPhase)
                // Brightness: bright at center, dim far away, with a 3-dot-wide glow
                val brightness = (1f - (distance / 3f)).coerceIn(0.15f, 1f)
                // Alpha is 1 minus distance/3, clamped to between 0.15 and 1. At phase 4.5, dot 4
                // (distance 0.5) gets 0.83, dot 2 (distance 2.5) gets 0.17, and dot 1 (distance
                // 3.5) is clamped to 0.15.
                val dotColor = filledColor.copy(alpha = brightness)

                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .clip(CircleShape)
                        .background(dotColor),
                )
            }
        }
    } else {
        // === Static progress: dots fill left-to-right ===
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(dotSpacing),
            verticalAlignment = Alignment.Top,
        ) {
            for (i in 0 until totalDots) {
                // Dots with an index below filledCount are filled, so with filledCount 4, dots 0
                // to 3 use button1 and dots 4 to 9 use the faint gray.
                val dotColor = if (i < filledCount) {
                    filledColor
                } else {
                    unfilledColor
                }

                Box(
                    modifier = Modifier
                        .size(dotSize)
                        .clip(CircleShape)
                        .background(dotColor),
                )
            }
        }
    }
}

/**
 * Trigger a one-shot haptic/vibration feedback.
 * Supports API 31+ (VibratorManager) and legacy devices.
 */
private fun triggerHaptic(context: Context, durationMs: Long) {
    // Any exception from the vibrator, such as a SecurityException when the VIBRATE permission is
    // absent, is caught here. It never reaches the LaunchedEffect that called it, so the read
    // result is still handed to the coordinator.
    try {
        // API 31 and later reach the vibrator through VibratorManager's default vibrator, and
        // older releases use the deprecated vibrator service. The safe casts yield null when a
        // service is missing, which skips the vibration.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = context.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vm?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }
        // The pulse is a single one-shot at the device's default strength, lasting the 50 or 100
        // ms the callers pass.
        vibrator?.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE))
    } catch (_: Exception) {
        // Haptic not available
    }
}
