package me.didit.sdk.features.kyb.components

import android.util.Patterns
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.ui.theme.ThemeManager

private val COMMON_CURRENCIES = listOf(
    "USD", "EUR", "GBP", "CHF", "JPY", "CNY", "CAD", "AUD", "SGD", "HKD",
    "SEK", "NOK", "DKK", "NZD", "ZAR", "BRL", "MXN", "INR", "KRW", "AED"
)

val VALIDATION_FIELD_ORDER = listOf(
    "companyName",
    "registrationNumber",
    "taxNumber",
    "countryCode",
    "region",
    "incorporationDate",
    "legalAddress",
    "email"
)

/**
 * Returns the first failing field in display order rather than map insertion order, or null when
 * no listed key is present.
 */
fun firstErrorField(errors: Map<String, String>): String? =
    VALIDATION_FIELD_ORDER.firstOrNull { errors.containsKey(it) }

/**
 * Keys match VALIDATION_FIELD_ORDER names and an empty map means valid; requiredMsg receives the
 * field's display label.
 */
fun validateCompanyData(
    values: CompanyFormState,
    requiredMsg: (String) -> String,
    invalidEmailMsg: String
): Map<String, String> {
    val errors = mutableMapOf<String, String>()
    if (values.companyName.isBlank()) errors["companyName"] = requiredMsg("Legal company name")
    if (values.countryCode.isBlank()) errors["countryCode"] = requiredMsg("Country")
    if (values.incorporationDate.isBlank()) errors["incorporationDate"] = requiredMsg("Date of incorporation")
    if (values.legalAddress.isBlank()) errors["legalAddress"] = requiredMsg("Legal address")
    if (values.registrationNumber.isBlank()) errors["registrationNumber"] = requiredMsg("Registration number")
    // Region is required only when the country is US, so changing country can add or remove this
    // error.
    if (isUSCountry(values.countryCode) && values.region.isBlank()) errors["region"] = requiredMsg("Region")

    // Email is optional, so an empty or whitespace-only value passes; only a non-empty trimmed
    // value is checked against the pattern.
    val email = values.email.trim()
    if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        errors["email"] = invalidEmailMsg
    }
    return errors
}

// MARK: - Helper Components

@Composable
private fun FieldLabel(text: String, required: Boolean = false) {
    val uppercased = text.uppercase()
    if (required) {
        Text(
            text = buildAnnotatedString {
                // Only the label text is uppercased; the red asterisk is appended after it.
                append(uppercased)
                withStyle(SpanStyle(color = Color(0xFFEF4444))) { append(" *") }
            },
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
            color = ThemeManager.surface1,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
        )
    } else {
        Text(
            text = uppercased,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 0.5.sp,
            color = ThemeManager.surface1,
            modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
        )
    }
}

@Composable
private fun FieldError(error: String?) {
    // Null renders nothing, so no space is taken.
    if (error == null) return
    Text(
        text = error,
        color = Color(0xFFEF4444),
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 8.dp, top = 4.dp)
    )
}
