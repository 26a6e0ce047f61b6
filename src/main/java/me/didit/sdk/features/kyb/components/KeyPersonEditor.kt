package me.didit.sdk.features.kyb.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.R
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Only these roles are offered in the selector. roleLabel also maps shareholder, ubo and trust
 * roles, so stored values of those still get a proper label.
 */
private val REPRESENTATIVE_ROLES = listOf(
    "director", "non_executive_director", "chairman", "secretary",
    "authorized_signatory", "representative", "founder", "legal_advisor", "other",
)

private val EDITOR_EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Any unrecognised value, including an empty string, falls back to the "other" label instead of
 * failing.
 */
@androidx.annotation.StringRes
private fun roleLabel(role: String): Int = when (role) {
    "director" -> R.string.kyb_role_director
    "non_executive_director" -> R.string.kyb_role_non_executive_director
    "shareholder" -> R.string.kyb_role_shareholder
    "chairman" -> R.string.kyb_role_chairman
    "secretary" -> R.string.kyb_role_secretary
    "authorized_signatory" -> R.string.kyb_role_authorized_signatory
    "representative" -> R.string.kyb_role_representative
    "founder" -> R.string.kyb_role_founder
    "legal_advisor" -> R.string.kyb_role_legal_advisor
    "ubo" -> R.string.kyb_role_ubo
    "settlor" -> R.string.kyb_role_settlor
    "trustee" -> R.string.kyb_role_trustee
    "protector" -> R.string.kyb_role_protector
    "beneficiary" -> R.string.kyb_role_beneficiary
    else -> R.string.kyb_role_other
}

private fun validateEditorFields(
    isCompany: Boolean,
    name: String,
    email: String,
    role: String,
    ownershipSlider: Float,
    countryOrNationality: String,
    showRoleSelector: Boolean,
    emailRequired: Boolean,
): Map<String, String> {
    // Keys are field names. An empty map means every field is valid.
    val errors = mutableMapOf<String, String>()
    if (name.isBlank()) errors["name"] = "Name is required"
    when {
        emailRequired && email.isBlank() -> errors["email"] = "Email is required"
        email.isNotBlank() && !EDITOR_EMAIL_REGEX.matches(email.trim()) -> errors["email"] = "Invalid email format"
    }
    // Role is required only for individuals, and only when the selector is shown. Companies never
    // get a role error.
    if (!isCompany && showRoleSelector && role.isBlank()) errors["role"] = "Role is required"
    // Both bounds are inclusive, so 0 and 100 are valid.
    if (ownershipSlider < 0f || ownershipSlider > 100f) errors["ownership"] = "Must be 0-100"

    // Companies and individuals share the "nationality" key, so one error slot serves both. Only
    // the message differs.
    val nationalityErr = if (countryOrNationality.isBlank()) {
        if (isCompany) "Country of incorporation is required" else "Nationality is required"
    } else null
    if (nationalityErr != null) errors["nationality"] = nationalityErr
    return errors
}

@Composable
private fun FieldErrorText(error: String?) {
    // A null error renders nothing, so callers can pass a map lookup straight in.
    if (error != null)
        Text(error, color = Color(0xFFEF4444), fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp, top = 4.dp))
}

@Composable
private fun EditorLabel(text: String, required: Boolean = false) {
    val label = if (required) {
        buildAnnotatedString {
            append(text.uppercase())
            // The asterisk is appended after uppercasing, so it keeps its own red style.
            withStyle(SpanStyle(color = Color(0xFFEF4444))) { append(" *") }
        }
    } else {
        AnnotatedString(text.uppercase())
    }
    Text(
        label,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        color = ThemeManager.surface1,
        letterSpacing = 0.5.sp,
        modifier = Modifier.padding(start = 8.dp, bottom = 8.dp),
    )
}

@Composable
private fun EditorTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    val textStyle = DiditTypography.body.copy(color = ThemeManager.pillText)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        readOnly = false,
        textStyle = textStyle,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        cursorBrush = SolidColor(ThemeManager.button1),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(2.dp, ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton))
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(16.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // Placeholder is shown only while the field is empty
                if (value.isEmpty()) Text(placeholder, color = ThemeManager.placeholder, style = DiditTypography.body)
                // This is drawn after the placeholder so typed text and the cursor sit on top of
                // it.
                innerTextField()
            }
        },
    )
}
