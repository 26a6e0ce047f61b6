/*
 * Renders and validates the company-details form of the KYB flow. The caller owns a
 * CompanyFormState and an errors map: CompanyFormFields shows the state, sends every edit back as
 * a full copy through onStateChange, and asks the caller to drop stale errors through
 * onClearError. validateCompanyData builds that errors map, and firstErrorField picks the first
 * failing field in on-screen order, which can be used with the y offsets the form writes into
 * fieldPositions under the same keys. Five remembered flags decide whether each picker (country,
 * US state, currency, phone prefix, date) is shown, and these pickers are composed after the main
 * column.
 */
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
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.UsState
import me.didit.sdk.features.phone.components.PhoneCountryPicker
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.theme.DiditDimensions

/**
 * Fixed choices for the inline capital-currency list, shown in this order. Nothing here checks
 * that the stored currency is one of them, so a value set elsewhere is still displayed in the
 * selector but is not bolded in the list.
 */
private val COMMON_CURRENCIES = listOf(
    "USD", "EUR", "GBP", "CHF", "JPY", "CNY", "CAD", "AUD", "SGD", "HKD",
    "SEK", "NOK", "DKK", "NZD", "ZAR", "BRL", "MXN", "INR", "KRW", "AED"
)

/**
 * Keys in the order their fields appear on screen, top to bottom, and the same keys used for
 * errors and fieldPositions. Fields without validation or position tracking, such as website or
 * phone, are not listed.
 */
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
 * Returns the first key in VALIDATION_FIELD_ORDER that has an error, whatever order the map was
 * filled in. For example, errors for "email" and "companyName" give "companyName". It returns null
 * for an empty map, or when every key in the map is outside the list.
 */
fun firstErrorField(errors: Map<String, String>): String? =
    VALIDATION_FIELD_ORDER.firstOrNull { errors.containsKey(it) }

/**
 * Checks the form and returns field key to message, with an empty map meaning valid. Only checks
 * for blank values and email format are made here, and for each field only its most recent check
 * can remain in the map.
 */
fun validateCompanyData(
    values: CompanyFormState,
    requiredMsg: (String) -> String,
    invalidEmailMsg: String
): Map<String, String> {
    val errors = mutableMapOf<String, String>()
    // requiredMsg is given a fixed English label for each field, not a string resource, so any
    // localisation of these messages is left to the caller's lambda.
    if (values.companyName.isBlank()) errors["companyName"] = requiredMsg("Legal company name")
    if (values.countryCode.isBlank()) errors["countryCode"] = requiredMsg("Country")
    if (values.incorporationDate.isBlank()) errors["incorporationDate"] = requiredMsg("Date of incorporation")
    if (values.legalAddress.isBlank()) errors["legalAddress"] = requiredMsg("Legal address")
    if (values.registrationNumber.isBlank()) errors["registrationNumber"] = requiredMsg("Registration number")
    // The region is required only when isUSCountry accepts the country code. For any other country
    // a blank region passes.
    if (isUSCountry(values.countryCode) && values.region.isBlank()) errors["region"] = requiredMsg("Region")

    // Trimming first means an email made only of spaces counts as empty and is accepted, and
    // surrounding spaces do not fail the pattern. The trimmed value is checked, but the state is
    // left unchanged.
    val email = values.email.trim()
    // Email is optional: only a non-empty value is matched against Android's
    // Patterns.EMAIL_ADDRESS.
    if (email.isNotEmpty() && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        errors["email"] = invalidEmailMsg
    }
    return errors
}

// MARK: - Helper Components

@Composable
private fun FieldLabel(text: String, required: Boolean = false) {
    // Kotlin's uppercase() does not depend on the device locale, so labels are uppercased the same
    // way on every device.
    val uppercased = text.uppercase()
    if (required) {
        Text(
            text = buildAnnotatedString {
                append(uppercased)
                // Required fields get a trailing " *" styled in the same colour value that
                // CompanyFormFields uses for errors. The label text itself keeps the theme colour.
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
    // A null error draws nothing, so a field with no error takes no extra height.
    if (error == null) return
    Text(
        text = error,
        color = Color(0xFFEF4444),
        fontSize = 12.sp,
        modifier = Modifier.padding(start = 8.dp, top = 4.dp)
    )
}

/**
 * KYB company details form. Edits [state] through [onStateChange], shows the messages in
 * [errors] under their fields and records each tracked field's y position in [fieldPositions].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CompanyFormFields(
    state: CompanyFormState,
    onStateChange: (CompanyFormState) -> Unit,
    errors: Map<String, String> = emptyMap(),
    onClearError: (String) -> Unit = {},
    isEditable: Boolean = true,
    acceptedCountryCodes: List<String> = emptyList(),
    fieldPositions: MutableMap<String, Int> = remember { mutableMapOf() },
    modifier: Modifier = Modifier
) {
    // The list for the country modal is recomputed only when acceptedCountryCodes changes. An
    // empty list means no restriction.
    val countries = remember(acceptedCountryCodes) {
        if (acceptedCountryCodes.isEmpty()) {
            // Locale.getISOCountries gives alpha-2 codes. Each is converted to alpha-3 and then to
            // a Country, and the two mapNotNull steps drop codes that either step cannot resolve.
            Locale.getISOCountries().mapNotNull { CountryUtils.alpha2ToAlpha3(it) }
                .mapNotNull { Country.from(it) }
                .sortedBy { it.name }
        } else {
            // Accepted codes go through Country.fromAny, and unresolvable ones are dropped. Both
            // branches sort by display name so the modal order is alphabetical.
            acceptedCountryCodes.mapNotNull { Country.fromAny(it) }.sortedBy { it.name }
        }
    }
    // Resolves the stored alpha-2 code to a Country only when countryCode changes. A blank or
    // unresolvable code gives null, and the row then shows the "select country" placeholder with
    // no flag.
    val selectedCountry = remember(state.countryCode) {
        if (state.countryCode.isNotBlank())
            CountryUtils.alpha2ToAlpha3(state.countryCode)?.let { Country.from(it) }
        else null
    }
    // Read on every composition, so the region block appears or disappears as soon as countryCode
    // changes.
    val requiresUsState = isUSCountry(state.countryCode)
    // The phone prefix picker always offers every ISO alpha-2 code and ignores
    // acceptedCountryCodes.
    val allCountryCodes = remember { Locale.getISOCountries().toList() }
    // Last millisecond of the current day in the device time zone, used as the upper bound in the
    // date picker. With no key, it is computed once when the form enters composition.
    val todayMillis = remember {
        Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 23)
            set(Calendar.MINUTE, 59)
            set(Calendar.SECOND, 59)
            set(Calendar.MILLISECOND, 999)
        }.timeInMillis
    }
    // DatePicker reports UTC midnight millis, so formatting in UTC keeps the picked calendar day.
    // Parsing in UTC maps the stored string back to the same millis, for example "2020-03-15"
    // becomes that day's UTC midnight and formats back unchanged.
    val dateFormat = remember {
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    val textColor = ThemeManager.pillText
    val borderColor = ThemeManager.surface2
    val placeholderColor = ThemeManager.placeholder
    val surfaceColor = ThemeManager.surface2
    val tintColor = ThemeManager.button1
    val errorColor = Color(0xFFEF4444)
    // Normal field colours. The border colours equal the container colour, so an error-free field
    // shows no visible outline.
    val colors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textColor,
        unfocusedTextColor = textColor,
        disabledTextColor = textColor,
        focusedContainerColor = surfaceColor,
        unfocusedContainerColor = surfaceColor,
        disabledContainerColor = surfaceColor,
        cursorColor = tintColor,
        focusedBorderColor = surfaceColor,
        unfocusedBorderColor = surfaceColor,
        disabledBorderColor = surfaceColor,
        focusedPlaceholderColor = placeholderColor,
        unfocusedPlaceholderColor = placeholderColor,
        disabledPlaceholderColor = placeholderColor,
    )
    // The same set as colors except for the three border colours, which use errorColor to outline
    // a field that has an entry in errors.
    val errorColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = textColor,
        unfocusedTextColor = textColor,
        disabledTextColor = textColor,
        focusedContainerColor = surfaceColor,
        unfocusedContainerColor = surfaceColor,
        disabledContainerColor = surfaceColor,
        cursorColor = tintColor,
        focusedBorderColor = errorColor,
        unfocusedBorderColor = errorColor,
        disabledBorderColor = errorColor,
        focusedPlaceholderColor = placeholderColor,
        unfocusedPlaceholderColor = placeholderColor,
        disabledPlaceholderColor = placeholderColor,
    )
    // One shape shared by text fields, selector rows and the currency list, so all corners follow
    // ThemeManager.radiusButton.
    val shape = RoundedCornerShape(ThemeManager.radiusButton)

    // These flags are local UI state that survives recomposition. Each one shows its own picker
    // below the column or the inline currency list, and it is reset by that picker's dismiss or
    // selection handler.
    var showCountryPicker by remember { mutableStateOf(false) }
    var showStatePicker by remember { mutableStateOf(false) }
    var showCurrencyPicker by remember { mutableStateOf(false) }
    var showPhoneCountryPicker by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }

    // Shared handler for text edits: clears the field's error, then sends the new state. Fields
    // that can never have an error also pass through here, so onClearError can be called with keys
    // that are not in errors.
    fun onFieldChange(key: String, newValue: CompanyFormState) {
        onClearError(key)
        // Registration and tax number share one error, so editing either clears both.
        if (key == "registrationNumber" || key == "taxNumber") {
            onClearError("registrationNumber")
            onClearError("taxNumber")
        }
        // Errors are cleared before the state is sent, so a caller that validates again inside
        // onStateChange sees the old errors already removed.
        onStateChange(newValue)
    }

    // Tracked sections record positionInParent().y of their own Column or Row, so each value is an
    // offset from the top of this column in pixels, not from the screen. fieldPositions is a plain
    // map, and writing to it does not trigger recomposition.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        // ── Company Name (required) — fullWidth ──
        Column(
            modifier = Modifier.onGloballyPositioned { coords: LayoutCoordinates ->
                fieldPositions["companyName"] = coords.positionInParent().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_company_name), true)
            // The outline switches to errorColors while errors has a "companyName" key. The first
            // edit removes that key through onFieldChange, so the outline returns to normal as the
            // user types.
            OutlinedTextField(
                value = state.companyName,
                onValueChange = { v -> onFieldChange("companyName", state.copy(companyName = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_company_name_placeholder)) },
                colors = if (errors.containsKey("companyName")) errorColors else colors,
                shape = shape,
                singleLine = true,
                enabled = isEditable,
            )
            // Shows the validateCompanyData message directly under the field.
            FieldError(errors["companyName"])
        }

        // ── Alternative Names (optional) — fullWidth ──
        Column {
            FieldLabel(stringResource(R.string.kyb_field_alternative_names))
            // Optional field with no validation, so it always uses the normal colours and records
            // no position.
            OutlinedTextField(
                value = state.alternativeNames,
                onValueChange = { v -> onFieldChange("alternativeNames", state.copy(alternativeNames = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_alternative_names_placeholder)) },
                colors = colors,
                shape = shape,
                singleLine = true,
                enabled = isEditable,
            )
        }

        // ── Registration Number (required) — fullWidth ──
        Column(
            modifier = Modifier.onGloballyPositioned { coords: LayoutCoordinates ->
                fieldPositions["registrationNumber"] = coords.positionInParent().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_registration_number), true)
            // Its error key is also cleared when the tax number is edited, because onFieldChange
            // links the two keys.
            OutlinedTextField(
                value = state.registrationNumber,
                onValueChange = { v -> onFieldChange("registrationNumber", state.copy(registrationNumber = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_registration_number_placeholder)) },
                colors = if (errors.containsKey("registrationNumber")) errorColors else colors,
                shape = shape,
                singleLine = true,
                enabled = isEditable,
            )
            FieldError(errors["registrationNumber"])
        }

        // ── Tax Number (optional) — fullWidth ──
        Column(
            modifier = Modifier.onGloballyPositioned { coords: LayoutCoordinates ->
                fieldPositions["taxNumber"] = coords.positionInParent().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_tax_number))
            // The tax field is styled from a "taxNumber" key. validateCompanyData does not add
            // that key, so the red outline appears only if the caller adds it to errors.
            OutlinedTextField(
                value = state.taxNumber,
                onValueChange = { v -> onFieldChange("taxNumber", state.copy(taxNumber = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_tax_number_placeholder)) },
                colors = if (errors.containsKey("taxNumber")) errorColors else colors,
                shape = shape,
                singleLine = true,
                enabled = isEditable,
            )
            FieldError(errors["taxNumber"])
        }

        // ── Country (required) — fullWidth ──
        Column(
            modifier = Modifier.onGloballyPositioned { coords: LayoutCoordinates ->
                fieldPositions["countryCode"] = coords.positionInParent().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_country), true)
            // A clickable row stands in for a text field. Tapping clears the country error at
            // once, even if the user then dismisses the modal without choosing, and it is ignored
            // while isEditable is false.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(DiditDimensions.buttonHeightMax)
                    .clip(shape)
                    .background(surfaceColor)
                    .clickable(enabled = isEditable) { onClearError("countryCode"); showCountryPicker = true }
                    .padding(horizontal = DiditDimensions.spacingLG),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(
                    modifier = Modifier.weight(1f),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
                ) {
                    // The flag is looked up from the lowercase alpha-2 code of the resolved
                    // country.
                    if (selectedCountry != null) {
                        RemoteFlagView(selectedCountry.alpha2Code.lowercase(), 20.dp)
                    }
                    // Long country names are cut to one line with an ellipsis, leaving room for
                    // the arrow icon.
                    Text(
                        text = selectedCountry?.name ?: stringResource(R.string.kyb_search_select_country),
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = null,
                    tint = textColor,
                    modifier = Modifier.size(20.dp)
                )
            }
            FieldError(errors["countryCode"])
        }

        // ── State / Region (conditional, US only) — fullWidth, required when country=US ──
        if (requiresUsState) {
            // Present only for US countries. When it is hidden, no "region" position is written,
            // and an entry already in fieldPositions from an earlier US selection is not removed
            // here.
            Column(
                modifier = Modifier.onGloballyPositioned { coords: LayoutCoordinates ->
                    fieldPositions["region"] = coords.positionInParent().y.toInt()
                }
            ) {
                FieldLabel(stringResource(R.string.kyb_field_region), true)
                // Opening the state picker does not clear the region error here. The error is
                // cleared when a state is selected, through onFieldChange.
                UsStateSelectorButton(state.region, { showStatePicker = true }, enabled = isEditable)
                FieldError(errors["region"])
            }
        }

        // ── Company Type (optional) — fullWidth ──
        Column {
            FieldLabel(stringResource(R.string.kyb_field_company_type))
            OutlinedTextField(
                value = state.companyType,
                onValueChange = { v -> onFieldChange("companyType", state.copy(companyType = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_company_type_placeholder)) },
                colors = colors,
                shape = shape,
                singleLine = true,
                enabled = isEditable,
            )
        }

        // ── Incorporation Date (required, calendar picker) + Legal Entity Identifier (optional) ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coords: LayoutCoordinates ->
                    fieldPositions["incorporationDate"] = coords.positionInParent().y.toInt()
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_incorporation_date), true)
                // The date is not typed. The row only opens the picker, and its 1dp border turns
                // to errorColor while "incorporationDate" has an error.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(shape)
                        .background(surfaceColor)
                        .border(
                            width = 1.dp,
                            color = if (errors.containsKey("incorporationDate")) errorColor else borderColor,
                            shape = shape
                        )
                        .clickable(enabled = isEditable) { onClearError("incorporationDate"); showDatePicker = true }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A blank date shows the placeholder in placeholderColor. Otherwise the stored
                    // yyyy-MM-dd string is shown as it is.
                    Text(
                        text = if (state.incorporationDate.isBlank()) stringResource(R.string.kyb_field_incorporation_date_placeholder) else state.incorporationDate,
                        color = if (state.incorporationDate.isBlank()) placeholderColor else textColor,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f)
                    )
                }
                FieldError(errors["incorporationDate"])
            }

            // Shares the row with the date field, so the position recorded for "incorporationDate"
            // is the top of this whole row.
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_legal_entity_identifier))
                OutlinedTextField(
                    value = state.legalEntityIdentifier,
                    onValueChange = { v -> onFieldChange("legalEntityIdentifier", state.copy(legalEntityIdentifier = v)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.kyb_field_legal_entity_identifier_placeholder)) },
                    colors = colors,
                    shape = shape,
                    singleLine = true,
                    enabled = isEditable,
                )
            }
        }

        // ── Location of Registration (optional) — fullWidth ──
        Column {
            FieldLabel(stringResource(R.string.kyb_field_location_of_registration))
            OutlinedTextField(
                value = state.locationOfRegistration,
                onValueChange = { v -> onFieldChange("locationOfRegistration", state.copy(locationOfRegistration = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_location_of_registration_placeholder)) },
                colors = colors,
                shape = shape,
                singleLine = true,
                enabled = isEditable,
            )
        }

        // ── Legal Address (required) — fullWidth, multi-line ──
        Column(
            modifier = Modifier.onGloballyPositioned { coords: LayoutCoordinates ->
                fieldPositions["legalAddress"] = coords.positionInParent().y.toInt()
            }
        ) {
            FieldLabel(stringResource(R.string.kyb_field_legal_address), true)
            OutlinedTextField(
                value = state.legalAddress,
                onValueChange = { v -> onFieldChange("legalAddress", state.copy(legalAddress = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_legal_address_placeholder)) },
                colors = if (errors.containsKey("legalAddress")) errorColors else colors,
                shape = shape,
                singleLine = false,
                maxLines = 3,
                enabled = isEditable,
            )
            FieldError(errors["legalAddress"])
        }

        // ── Nature of Business (optional) — fullWidth ──
        Column {
            FieldLabel(stringResource(R.string.kyb_field_nature_of_business))
            OutlinedTextField(
                value = state.natureOfBusiness,
                onValueChange = { v -> onFieldChange("natureOfBusiness", state.copy(natureOfBusiness = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_nature_of_business_placeholder)) },
                colors = colors,
                shape = shape,
                singleLine = true,
                enabled = isEditable,
            )
        }

        // ── Capital Amount + Capital Currency (optional) ──
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_capital_amount))
                // The decimal keyboard only guides input. Any text is still stored unchanged as a
                // String, with no parsing or checks here.
                OutlinedTextField(
                    value = state.registeredCapitalAmount,
                    onValueChange = { v -> onFieldChange("registeredCapitalAmount", state.copy(registeredCapitalAmount = v)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.kyb_field_capital_amount_placeholder)) },
                    colors = colors,
                    shape = shape,
                    singleLine = true,
                    enabled = isEditable,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                )
            }

            // Fixed width so three-letter codes fit next to the amount field, which takes the rest
            // of the row.
            Column(modifier = Modifier.width(112.dp)) {
                FieldLabel(stringResource(R.string.kyb_field_capital_currency))
                // Toggles the inline currency list shown below this row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .clip(shape)
                        .background(surfaceColor)
                        .clickable(enabled = isEditable) { showCurrencyPicker = !showCurrencyPicker }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // A blank currency is shown as "---" rather than an empty box.
                    Text(
                        text = state.registeredCapitalCurrency.ifBlank { "---" },
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        tint = textColor,
                        modifier = Modifier.size(16.dp)
                    )
                }
            }
        }

        // Inline list rather than a dialog. It pushes the fields below it down while open and is
        // placed after the whole capital row, not under the currency box.
        if (showCurrencyPicker) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(surfaceColor)
                    .padding(8.dp)
            ) {
                // The current currency is drawn bold. Items are clickable without an isEditable
                // check, but the list can only be opened while the form is editable.
                COMMON_CURRENCIES.forEach { currency ->
                    Text(
                        text = currency,
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = if (currency == state.registeredCapitalCurrency) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // The state is set directly, not through onFieldChange, so no
                                // error is cleared. The currency has no validation key. The list
                                // then closes.
                                onStateChange(state.copy(registeredCapitalCurrency = currency))
                                showCurrencyPicker = false
                            }
                            .padding(horizontal = 12.dp, vertical = 10.dp)
                    )
                }
            }
        }

        // ── Website (URI keyboard) + Email (Email keyboard), both optional ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onGloballyPositioned { coords: LayoutCoordinates ->
                    fieldPositions["email"] = coords.positionInParent().y.toInt()
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The position is recorded for the whole row under "email", so scrolling to an email
            // error brings the website field into view as well.
            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_website))
                OutlinedTextField(
                    value = state.website,
                    onValueChange = { v -> onFieldChange("website", state.copy(website = v)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.kyb_field_website_placeholder)) },
                    colors = colors,
                    shape = shape,
                    singleLine = true,
                    enabled = isEditable,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                )
            }

            Column(modifier = Modifier.weight(1f)) {
                FieldLabel(stringResource(R.string.kyb_field_email))
                // Email is the only optional field that can show an error, which comes from the
                // format check in validateCompanyData.
                OutlinedTextField(
                    value = state.email,
                    onValueChange = { v -> onFieldChange("email", state.copy(email = v)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text(stringResource(R.string.kyb_field_email_placeholder)) },
                    colors = if (errors.containsKey("email")) errorColors else colors,
                    shape = shape,
                    singleLine = true,
                    enabled = isEditable,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                FieldError(errors["email"])
            }
        }

        // ── Phone (optional) — fullWidth, with country-code picker ──
        Column {
            FieldLabel(stringResource(R.string.kyb_field_phone))
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Country-code button
                Row(
                    modifier = Modifier
                        .height(56.dp)
                        .clip(shape)
                        .background(surfaceColor)
                        .clickable(enabled = isEditable) { showPhoneCountryPicker = true }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Prefix button built from the stored alpha-2 code and calling code. It works
                    // even when the company country is unset, because it reads separate state
                    // fields.
                    RemoteFlagView(state.phoneCountryAlpha2Code.lowercase(), 20.dp)
                    // The calling code is stored without "+", and the plus sign is added only for
                    // display.
                    Text(
                        text = "+${state.phoneCountryCallingCode}",
                        color = textColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        tint = textColor,
                        modifier = Modifier.size(14.dp)
                    )
                }
                // Phone number text field
                OutlinedTextField(
                    value = state.phoneNationalNumber,
                    onValueChange = { v -> onFieldChange("phoneNationalNumber", state.copy(phoneNationalNumber = v)) },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text(stringResource(R.string.kyb_field_phone_placeholder)) },
                    colors = colors,
                    shape = shape,
                    singleLine = true,
                    enabled = isEditable,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                )
            }
        }

        // ── Control Scheme (optional) — fullWidth, multi-line ──
        Column {
            FieldLabel(stringResource(R.string.kyb_field_control_scheme))
            // Multi-line free text: the box starts at two lines high and grows to four before
            // scrolling.
            OutlinedTextField(
                value = state.controlScheme,
                onValueChange = { v -> onFieldChange("controlScheme", state.copy(controlScheme = v)) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.kyb_field_control_scheme_placeholder)) },
                colors = colors,
                shape = shape,
                maxLines = 4,
                minLines = 2,
                singleLine = false,
                enabled = isEditable,
            )
        }

        // Extra space below the last field, on top of the column's own spacing.
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
    }

    // ── Modals ─────────────────────────────────────────────────────────
    if (showCountryPicker) {
        // On selection, the country error is cleared, countryCode is stored as alpha-2, and the
        // region is reset to "" only when moving from a US country to a non-US one. For example,
        // with the US selected and region "CA", choosing Germany gives region "". Any other change
        // keeps the existing region, which comes back into view if a US country is chosen again.
        CountrySelectionModal(
            countries = countries,
            selectedCountry = selectedCountry,
            onCountrySelected = { country ->
                onClearError("countryCode")
                // Clear the region when switching from the US to another country
                val newRegion = if (requiresUsState && !isUSCountry(country.alpha2Code)) "" else null
                onStateChange(state.copy(
                    countryCode = country.alpha2Code,
                    region = newRegion ?: state.region
                ))
                showCountryPicker = false
            },
            onDismiss = { showCountryPicker = false }
        )
    }

    if (showStatePicker) {
        // A choice stores the state's code through onFieldChange, which clears any "region" error.
        // Closing is handled through showStatePicker in onDismiss.
        UsStateSelectionModal(
            selectedState = state.region,
            onStateSelected = { usState: UsState -> onFieldChange("region", state.copy(region = usState.code)) },
            onDismiss = { showStatePicker = false }
        )
    }

    if (showPhoneCountryPicker) {
        // The picker returns an alpha-2 code, and the calling code is looked up from it. If the
        // lookup returns null, "1" is stored as the calling code together with the chosen alpha-2
        // code.
        PhoneCountryPicker(
            countries = allCountryCodes,
            selectedAlpha2Code = state.phoneCountryAlpha2Code,
            onCountrySelected = { code ->
                // The picker returns an alpha-2 code; the prefix shown is its calling code.
                val dialCode = CountryUtils.alpha2ToCallingCode(code) ?: "1"
                onStateChange(
                    state.copy(
                        phoneCountryCallingCode = dialCode,
                        phoneCountryAlpha2Code = code
                    )
                )
            },
            onDismiss = { showPhoneCountryPicker = false }
        )
    }

    // Material3 DatePicker; dates up to the end of today, stored as `yyyy-MM-dd` in UTC.
    if (showDatePicker) {
        // Opens on the stored date. A blank date, or one that fails to parse, gives null through
        // runCatching, so the dialog opens with nothing selected instead of crashing.
        val initialMillis = remember(state.incorporationDate) {
            if (state.incorporationDate.isBlank()) null
            else runCatching { dateFormat.parse(state.incorporationDate)?.time }.getOrNull()
        }
        // rememberDatePickerState keeps the picked day while the dialog is open. The state is
        // created when the dialog is composed, so each opening starts again from the stored date.
        val datePickerState = rememberDatePickerState(
            initialSelectedDateMillis = initialMillis,
            selectableDates = object : SelectableDates {
                // A day is selectable when its UTC midnight is at or before the end of the local
                // day. For example, in UTC+2, today's UTC midnight is earlier than 21:59:59.999
                // UTC and can be picked, but tomorrow's UTC midnight is later and cannot.
                override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis <= todayMillis
            }
        )
        // Tapping outside and Cancel both just close the dialog and leave the stored date
        // unchanged. Only the confirm button writes a value.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        datePickerState.selectedDateMillis?.let { millis ->
                            val formatted = dateFormat.format(millis)
                            // The date is written through onFieldChange, which also clears the
                            // incorporationDate error. If nothing is selected, confirming only
                            // closes the dialog.
                            onFieldChange("incorporationDate", state.copy(incorporationDate = formatted))
                        }
                        showDatePicker = false
                    }
                ) {
                    // Uses the platform's own OK and Cancel strings, so these buttons are
                    // translated without app resources.
                    Text(stringResource(android.R.string.ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) {
                    Text(stringResource(android.R.string.cancel))
                }
            },
            colors = DatePickerDefaults.colors(containerColor = ThemeManager.background)
        ) {
            // All picker colours come from ThemeManager. Days and years that selectableDates rules
            // out, meaning future ones, are drawn in a faded onBackground colour.
            DatePicker(
                state = datePickerState,
                colors = DatePickerDefaults.colors(
                    containerColor = ThemeManager.background,
                    titleContentColor = ThemeManager.primary,
                    headlineContentColor = ThemeManager.primary,
                    weekdayContentColor = ThemeManager.secondary,
                    subheadContentColor = ThemeManager.secondary,
                    navigationContentColor = ThemeManager.primary,
                    yearContentColor = ThemeManager.onBackground,
                    disabledYearContentColor = ThemeManager.onBackground.copy(alpha = 0.38f),
                    currentYearContentColor = ThemeManager.panel,
                    selectedYearContentColor = ThemeManager.buttonText1,
                    selectedYearContainerColor = ThemeManager.panel,
                    dayContentColor = ThemeManager.onBackground,
                    disabledDayContentColor = ThemeManager.onBackground.copy(alpha = 0.38f),
                    selectedDayContentColor = ThemeManager.buttonText1,
                    selectedDayContainerColor = ThemeManager.panel,
                    todayContentColor = ThemeManager.panel,
                    todayDateBorderColor = ThemeManager.panel,
                    dividerColor = ThemeManager.secondary.copy(alpha = 0.2f),
                )
            )
        }
    }
}
