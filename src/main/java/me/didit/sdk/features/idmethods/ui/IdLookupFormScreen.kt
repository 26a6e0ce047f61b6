/*
 * Shows the fields of an ID lookup as text inputs and sends each edit up through onValueChange, so
 * the caller owns the values and passes them back in. Every recomposition checks those values
 * again with IdLookupValidators.validate, and the screen's own showErrors flag decides only
 * whether the errors are shown. Continue turns errors on and then calls onSubmit either way, so
 * whether the form moves on is left to the caller. LookupField picks what shows under each input:
 * the error once errors are on, otherwise the field's hint. When a field has a fixed set of
 * options, LookupField also shows them as chips.
 */
package me.didit.sdk.features.idmethods.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import me.didit.sdk.R
import me.didit.sdk.features.idmethods.FieldValidationError
import me.didit.sdk.features.idmethods.IdLookupFieldCopy
import me.didit.sdk.features.idmethods.IdLookupValidators
import me.didit.sdk.models.session.LookupRequestField
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SecondaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The values an ID lookup asks for, one field each, with the consent text below. A field's hint
 * shows under it until Continue was pressed; from then on a value it does not take shows its
 * error there instead.
 */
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
) {
    // Starts false each time the screen enters composition; only Continue sets it, and nothing
    // sets it back while the screen stays up.
    var showErrors by remember { mutableStateOf(false) }
    // This runs on every recomposition, so an error follows each keystroke. For example, a field
    // whose minLen and maxLen are both 8 with "1234" typed gives EXACT_LENGTH with 8 and 4.
    val errors = IdLookupValidators.validate(fields, values)

    ScreenContainer(modifier = modifier) {
        // The header counts from one, so a currentFeatureIndex of 0 shows as step 1.
        FeatureStepsHeader(currentFeatureIndex + 1, totalFeatures, onClose = onClose)

        // weight(1f) gives the fields all height the buttons leave, so the buttons stay at the
        // bottom and only this column scrolls.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                Text(text = stringResource(R.string.id_methods_form_title), style = DiditTypography.title, color = ThemeManager.primary)
                Text(text = stringResource(R.string.id_methods_form_subtitle), style = DiditTypography.body, color = ThemeManager.secondary)
            }

            // The fields keep the order they were given in. A key with no value yet reads as
            // empty, and its error stays hidden until showErrors is on.
            fields.forEach { field ->
                LookupField(
                    field = field,
                    value = values[field.key].orEmpty(),
                    error = errors[field.key]?.takeIf { showErrors },
                    onValueChange = { onValueChange(field.key, it) },
                )
            }

            // A blank consent adds no text at all.
            if (consent.isNotBlank()) {
                Text(text = consent, style = DiditTypography.caption, color = ThemeManager.secondary)
            }
        }

        Column(
            modifier = Modifier.fillMaxWidth().padding(DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Continue is disabled and shows a spinner while a submit runs, so a second submit
            // cannot start from here.
            PrimaryButton(
                text = stringResource(R.string.common_continue),
                onClick = {
                    showErrors = true
                    onSubmit()
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isSubmitting,
                loading = isSubmitting,
            )
            // The other-methods button shows only when a handler is passed.
            onUseAnotherMethod?.let {
                SecondaryButton(text = stringResource(R.string.id_methods_use_another_method), onClick = it, modifier = Modifier.fillMaxWidth())
            }
            PoweredByView()
        }
    }
}

/** One value: the text field with its label, and its options as chips when the field has a fixed set. */
@Composable
private fun LookupField(
    field: LookupRequestField,
    value: String,
    error: FieldValidationError?,
    onValueChange: (String) -> Unit,
) {
    val context = LocalContext.current
    // The hint is used only when there is no error, and when IdLookupFieldCopy.hint gives null as
    // well, no line is shown under the field.
    val supporting = error?.let { IdLookupFieldCopy.errorMessage(context, it) } ?: IdLookupFieldCopy.hint(context, field)
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXS)) {
        // The borders take the container colour, so only the error border stands out. A
        // digits-only format asks for the number keyboard, but the value is still checked by the
        // validator.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            label = { Text(IdLookupFieldCopy.label(context, field)) },
            textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
            singleLine = true,
            isError = error != null,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (field.format?.digitsOnly == true) KeyboardType.Number else KeyboardType.Text,
            ),
            shape = RoundedCornerShape(ThemeManager.radiusButton),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = ThemeManager.surface2,
                unfocusedContainerColor = ThemeManager.surface2,
                errorContainerColor = ThemeManager.surface2,
                cursorColor = ThemeManager.pillText,
                focusedBorderColor = ThemeManager.surface2,
                unfocusedBorderColor = ThemeManager.surface2,
                errorBorderColor = ThemeManager.semanticError,
            ),
        )
        // Tapping a chip replaces the typed text with the option exactly as listed. A chip shows
        // as selected when it matches the trimmed value ignoring case, the same comparison as the
        // INVALID_OPTION check: " abc " selects the chip "ABC".
        field.format?.options?.takeIf { it.isNotEmpty() }?.let { options ->
            Row(horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
                options.forEach { option ->
                    FilterChip(
                        selected = option.equals(value.trim(), ignoreCase = true),
                        onClick = { onValueChange(option) },
                        label = { Text(option) },
                    )
                }
            }
        }
        // The line under the field is red only when it is an error message.
        supporting?.let {
            Text(
                text = it,
                style = DiditTypography.smallCaption,
                color = if (error != null) ThemeManager.semanticError else ThemeManager.secondary,
            )
        }
    }
}
