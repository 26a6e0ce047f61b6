/*
 * Renders a form for adding or editing one key person or company in a business verification party
 * list, and turns the filled form into a KybKeyPersonInput. KeyPersonEditor holds each field in
 * remembered Compose state, seeded from the initial record or from section defaults. The small
 * private composables below draw the labels, text fields, tabs, chips and country button. Each
 * field edit clears that field's entry in a shared error map. Pressing submit runs
 * validateEditorFields, and only an empty result lets the trimmed values go to onSave. The country
 * picker modal is drawn outside the main column while pickerOpen is true, and it writes the chosen
 * alpha-2 code back into the nationality state.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.models.Country
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.partyRequiresEmail
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.theme.DiditDimensions
import java.util.Locale
import androidx.compose.material.icons.filled.KeyboardArrowDown
import me.didit.sdk.ui.components.RemoteFlagView

/**
 * Role chips offered in the representative section, in display order. Each value is also a key
 * that roleLabel maps to its own string, and "other" is the catch-all.
 */
private val REPRESENTATIVE_ROLES = listOf(
    "director", "non_executive_director", "chairman", "secretary",
    "authorized_signatory", "representative", "founder", "legal_advisor", "other",
)

private val EDITOR_EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

/**
 * Maps a role key to its display string resource. Keys not listed, including an empty string, fall
 * through to the generic other label, so an unknown stored role still renders.
 */
@androidx.annotation.StringRes
internal fun roleLabel(role: String): Int = when (role) {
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

/**
 * Returns a map from field key to message, and an empty map means the form may be saved. The keys
 * are name, email, role, ownership and nationality, which are the same keys the editor reads for
 * FieldErrorText and removes as each field is edited. countryOrNationality carries either value,
 * and isCompany picks the wording of its message.
 */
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
    val errors = mutableMapOf<String, String>()
    if (name.isBlank()) errors["name"] = "Name is required"
    when {
        emailRequired && email.isBlank() -> errors["email"] = "Email is required"
        email.isNotBlank() && !EDITOR_EMAIL_REGEX.matches(email.trim()) -> errors["email"] = "Invalid email format"
    }
    // The role is checked only for a person when the role chips are shown. Companies and the other
    // sections keep their preset role.
    if (!isCompany && showRoleSelector && role.isBlank()) errors["role"] = "Role is required"
    // The value checked here is the stored slider number. Text typed into the percent box is
    // therefore judged after it has been parsed and clamped.
    if (ownershipSlider < 0f || ownershipSlider > 100f) errors["ownership"] = "Must be 0-100"

    // A blank code, for example from a device locale without a country, yields a message worded
    // for either a company or a person.
    val nationalityErr = if (countryOrNationality.isBlank()) {
        if (isCompany) "Country of incorporation is required" else "Nationality is required"
    } else null
    if (nationalityErr != null) errors["nationality"] = nationalityErr
    return errors
}

/**
 * Draws the red error line under a field, or nothing when the field has no error.
 */
@Composable
private fun FieldErrorText(error: String?) {
    if (error != null)
        Text(error, color = Color(0xFFEF4444), fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp, top = 4.dp))
}

/**
 * Field heading shown in uppercase. A required field gets " *" appended as a separate styled span,
 * so only the mark is red.
 */
@Composable
private fun EditorLabel(text: String, required: Boolean = false) {
    val label = if (required) {
        buildAnnotatedString {
            append(text.uppercase())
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

/**
 * Single-line input with the themed rounded background. keyboardType selects the soft keyboard
 * layout, such as the email layout.
 */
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
                // The inner field is drawn after the placeholder in the same start-aligned Box, so
                // the typed text and cursor sit where the placeholder was.
                innerTextField()
            }
        },
    )
}

/**
 * Form for one party entry. When initial is given, it seeds every field, switches the title to
 * edit, and its localId is carried onto the saved record. section chooses the default role and
 * which controls appear. roleSettings feed the skip toggle and the email requirement, while
 * ownershipRequired only adds the asterisk on the ownership label. onSave receives the built
 * record only after validation passes, and onDismiss is called only from the close button.
 */
@Composable
fun KeyPersonEditor(
    initial: KybKeyPersonInput?,
    section: PartySection,
    roleSettings: List<KybRoleSettingRaw>?,
    ownershipRequired: Boolean,
    onSave: (KybKeyPersonInput) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only shareholders get the person/company tabs. Only representatives get the role chips and
    // can get the skip toggle.
    val isShareholders = section == PartySection.SHAREHOLDER
    val isRepresentatives = section == PartySection.REPRESENTATIVE
    // Role preset for a new entry. For UBO and shareholder entries the form never changes it,
    // because chips appear only for representatives.
    val initialRole = when (section) {
        PartySection.UBO -> "ubo"
        PartySection.SHAREHOLDER -> "shareholder"
        PartySection.REPRESENTATIVE -> "director"
    }

    // Each piece of form state is remembered once, so later changes to initial do not reset fields
    // already on screen.
    val entityType = remember { mutableStateOf(initial?.entityType ?: "person") }
    // One name field serves both entity types. The starting value prefers fullName, then
    // companyName, then empty.
    val name = remember { mutableStateOf(initial?.fullName ?: initial?.companyName ?: "") }
    val email = remember { mutableStateOf(initial?.email ?: "") }
    val role = remember { mutableStateOf(initial?.role ?: initialRole) }
    val position = remember { mutableStateOf(initial?.position ?: "") }
    // Falls back to the device locale's country when no nationality is set.
    val nationality = remember {
        // If the locale has no country, the result is empty. The picker then shows its prompt, and
        // submit fails nationality validation.
        mutableStateOf(
            initial?.nationality?.takeIf { it.isNotBlank() }
                ?: Locale.getDefault().country.uppercase(Locale.ROOT),
        )
    }
    val registrationNumber = remember { mutableStateOf(initial?.registrationNumber ?: "") }
    val pickerOpen = remember { mutableStateOf(false) }
    // Error messages keyed like validateEditorFields' output. Submit replaces the whole map, and
    // each field edit removes only its own key.
    val errors = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Built once from Java's ISO alpha-2 codes, which are converted to alpha-3 for Country.from.
    // Codes that CountryUtils cannot convert are dropped, and the rest are sorted by name.
    val countries = remember {
        Locale.getISOCountries()
            .mapNotNull { alpha2 -> CountryUtils.alpha2ToAlpha3(alpha2)?.let { Country.from(it) } }
            .sortedBy { it.name }
    }
    // Recomputed only when the nationality code changes. The alpha-2 lookup is tried first, then
    // Country.from, the factory the country list feeds with alpha-3 codes. A blank code gives
    // null, and the button shows its prompt.
    val selectedCountry = remember(nationality.value) {
        if (nationality.value.isBlank()) null
        else Country.fromAlpha2(nationality.value) ?: Country.from(nationality.value)
    }

    // Numeric share that drives the slider, clamped to 0..100 at start. It starts at 0 with no
    // initial value, and an initial 120.0 would start at 100.
    val ownershipPercent = remember {
        mutableFloatStateOf(((initial?.ownershipPercent ?: 0.0).toFloat()).coerceIn(0f, 100f))
    }
    // Text in the percent box, kept apart from the number so partial input such as "12." can stay
    // on screen. It starts from the raw initial value, such as "25.0", or empty for a new entry,
    // which shows the 0-100 hint.
    val ownershipText = remember { mutableStateOf(initial?.ownershipPercent?.toString() ?: "") }
    val skipVerification = remember { mutableStateOf(initial?.skipVerification ?: false) }

    // Derived on every recomposition, so switching tabs at once swaps the labels, fields, info
    // text and button text.
    val isCompany = entityType.value == "company"
    val selectedRole = role.value
    // The switch is offered only in the representative section, and only when roleSettings has an
    // entry for the chosen role with allowSkip set. A missing entry or null settings hide it.
    val selectedRoleAllowsSkip = remember(selectedRole, section, roleSettings) {
        if (isRepresentatives && roleSettings != null) {
            roleSettings.firstOrNull { it.role == role.value }?.allowSkip ?: false
        } else false
    }
    // Not remembered, so it follows the current role and skip flag on each recomposition. The same
    // value marks the email label and is passed to validation on submit.
    val emailRequired = partyRequiresEmail(
        selectedRole,
        skipVerification.value,
        roleSettings,
    )

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Column(
        modifier = modifier
            .fillMaxWidth()
            .pointerInput(Unit) {
                // A tap on the form's own space drops focus and hides the soft keyboard. Because
                // the key is Unit, the same handler is kept across recompositions.
                detectTapGestures {
                    focusManager.clearFocus()
                    keyboardController?.hide()
                }
            }
            .padding(horizontal = 20.dp, vertical = DiditDimensions.spacingSM),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is centered and the close button is pinned to the end of the same Box, so the
        // button does not shift the title off center.
        Box(Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(
                    if (initial != null) R.string.kyb_editor_title_edit
                    else R.string.kyb_editor_title_add,
                ),
                color = ThemeManager.primary,
                style = DiditTypography.headline.copy(fontWeight = FontWeight.SemiBold),
                modifier = Modifier.align(Alignment.Center),
            )
            // Circular close control. It only calls onDismiss and leaves the form state as it is.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(ThemeManager.surface2)
                    .clickable(onClick = onDismiss),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = null,
                    tint = ThemeManager.pillText,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        // The tabs set entityType directly. Typed text is kept on switching, so the same name is
        // saved as fullName or companyName depending on the final tab.
        if (isShareholders) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(PILL_SHAPE)
                    .background(ThemeManager.surface2)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                EntityTab(
                    label = stringResource(R.string.kyb_editor_entity_person),
                    selected = !isCompany,
                    onClick = { entityType.value = "person" },
                    modifier = Modifier.weight(1f),
                )
                EntityTab(
                    label = stringResource(R.string.kyb_editor_entity_company),
                    selected = isCompany,
                    onClick = { entityType.value = "company" },
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(16.dp))
        }

        // Takes the height left over by the header, the spacer and the submit button. The fields
        // scroll in this area while the button stays below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(24.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Column {
                val nameLabelRes = if (isCompany) R.string.kyb_editor_company_name
                                   else R.string.kyb_editor_full_name
                EditorLabel(text = stringResource(nameLabelRes), required = true)
                // Typing clears only the name error, so other messages from the last submit stay
                // until their own fields change.
                EditorTextField(
                    value = name.value,
                    onValueChange = {
                        name.value = it
                        errors.value = errors.value - "name"
                    },
                    placeholder = stringResource(
                        if (isCompany) R.string.kyb_field_company_name_placeholder
                        else R.string.kyb_field_full_name_placeholder,
                    ),
                )
                FieldErrorText(errors.value["name"])
            }

            if (isCompany) {
                Column {
                    // The registration number is optional and has no validation or error line.
                    EditorLabel(text = stringResource(R.string.kyb_editor_registration_number), required = false)
                    EditorTextField(
                        value = registrationNumber.value,
                        onValueChange = { registrationNumber.value = it },
                        placeholder = stringResource(R.string.kyb_field_registration_number_placeholder),
                    )
                }
            }

            // For a person the email comes right after the name. For a company the same email
            // state is shown near the end of the form.
            if (!isCompany) {
                Column {
                    EditorLabel(text = stringResource(R.string.kyb_editor_email), required = emailRequired)
                    EditorTextField(
                        value = email.value,
                        onValueChange = {
                            email.value = it
                            errors.value = errors.value - "email"
                        },
                        placeholder = stringResource(R.string.kyb_field_email_placeholder),
                        keyboardType = KeyboardType.Email,
                    )
                    FieldErrorText(errors.value["email"])
                }
            }

            // Chips write the role key directly. A role loaded from initial that is not in the
            // list leaves no chip selected.
            if (!isCompany && isRepresentatives) {
                Column {
                    EditorLabel(text = stringResource(R.string.kyb_editor_role), required = true)
                    DiditFlowRow(
                        horizontalSpacing = 8.dp,
                        verticalSpacing = 8.dp,
                    ) {
                        REPRESENTATIVE_ROLES.forEach { roleValue ->
                            RoleChip(
                                label = stringResource(roleLabel(roleValue)),
                                selected = role.value == roleValue,
                                onClick = {
                                    role.value = roleValue
                                    errors.value = errors.value - "role"
                                },
                            )
                        }
                    }
                    FieldErrorText(errors.value["role"])
                }
            }

            // For a company the nationality state holds the country of incorporation, with the
            // same picker and error key.
            if (isCompany) {
                Column {
                    EditorLabel(text = stringResource(R.string.kyb_editor_country_of_incorporation), required = true)
                    NationalityPickerButton(
                        country = selectedCountry,
                        onClick = { pickerOpen.value = true },
                    )
                    FieldErrorText(errors.value["nationality"])
                }
            }

            Column {
                EditorLabel(text = stringResource(R.string.kyb_editor_ownership), required = ownershipRequired)
                Row(
                    modifier = Modifier
                        .width(140.dp)
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Typed text is kept exactly as entered. Only text that parses as a float
                    // moves the slider, and it is clamped first: "150" stays in the box but sets
                    // 100, and "abc" leaves the number unchanged.
                    BasicTextField(
                        value = ownershipText.value,
                        onValueChange = { raw ->
                            ownershipText.value = raw
                            errors.value = errors.value - "ownership"
                            raw.toFloatOrNull()?.let {
                                ownershipPercent.floatValue = it.coerceIn(0f, 100f)
                            }
                        },
                        modifier = Modifier.weight(1f),
                        textStyle = DiditTypography.body.copy(color = ThemeManager.pillText),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                        cursorBrush = SolidColor(ThemeManager.button1),
                        decorationBox = { innerTextField ->
                            Box(Modifier.weight(1f)) {
                                // The 0-100 hint appears only while the box is empty.
                                if (ownershipText.value.isEmpty()) {
                                    Text(
                                        text = "0-100",
                                        color = ThemeManager.surface1,
                                        style = DiditTypography.body,
                                    )
                                }
                                innerTextField()
                            }
                        },
                    )
                    Text(
                        text = "%",
                        color = ThemeManager.surface1,
                        style = DiditTypography.body,
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Dragging overwrites the box with one decimal place, so 33.333 becomes "33.3",
                // keeping the box and slider in step.
                Slider(
                    value = ownershipPercent.floatValue,
                    onValueChange = {
                        ownershipPercent.floatValue = it
                        ownershipText.value = String.format("%.1f", it)
                        errors.value = errors.value - "ownership"
                    },
                    modifier = Modifier.fillMaxWidth(),
                    valueRange = 0f..100f,
                    colors = SliderDefaults.colors(
                        thumbColor = ThemeManager.button1,
                        activeTrackColor = ThemeManager.button1,
                        inactiveTrackColor = ThemeManager.surface2,
                    ),
                )
                FieldErrorText(errors.value["ownership"])
            }

            // A person's nationality comes after ownership, while a company's country comes before
            // it. Both open the same modal.
            if (!isCompany) {
                Column {
                    EditorLabel(text = stringResource(R.string.kyb_editor_nationality), required = true)
                    NationalityPickerButton(
                        country = selectedCountry,
                        onClick = { pickerOpen.value = true },
                    )
                    FieldErrorText(errors.value["nationality"])
                }
            }

            if (!isCompany) {
                Column {
                    EditorLabel(text = stringResource(R.string.kyb_editor_position), required = false)
                    EditorTextField(
                        value = position.value,
                        onValueChange = { position.value = it },
                        placeholder = stringResource(R.string.kyb_editor_position_placeholder),
                    )
                }
            }

            if (isCompany) {
                Column {
                    EditorLabel(text = stringResource(R.string.kyb_editor_email), required = emailRequired)
                    EditorTextField(
                        value = email.value,
                        onValueChange = {
                            email.value = it
                            errors.value = errors.value - "email"
                        },
                        placeholder = stringResource(R.string.kyb_field_email_placeholder),
                        keyboardType = KeyboardType.Email,
                    )
                    FieldErrorText(errors.value["email"])
                }
            }

            // Both the switch and a tap anywhere on the row flip the flag. The flag feeds
            // partyRequiresEmail, so it can change whether email is required.
            if (selectedRoleAllowsSkip) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            skipVerification.value = !skipVerification.value
                        },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Switch(
                        checked = skipVerification.value,
                        onCheckedChange = { skipVerification.value = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = ThemeManager.button1,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = ThemeManager.surface2,
                        ),
                    )
                    Spacer(Modifier.width(12.dp))
                    Text(
                        text = stringResource(R.string.kyb_editor_skip_verification),
                        style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
                        color = ThemeManager.pillText,
                    )
                }
            }

            // Info row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(ThemeManager.radiusPanel))
                    .background(ThemeManager.button1.copy(alpha = 0.1f))
                    .padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(
                        if (isCompany) R.string.kyb_editor_info_company
                        else R.string.kyb_editor_info_person,
                    ),
                    color = ThemeManager.button1,
                    style = DiditTypography.caption,
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))
        }
        Spacer(Modifier.height(12.dp))

        // Submit first drops focus and hides the keyboard, then validates, passing
        // isRepresentatives as the role-selector flag. On success the slider value is rounded with
        // Math.rint, which sends halves to the even neighbour: 32.5 saves 32 and 33.5 saves 34.
        // Text values are trimmed and blanks become null. Only the name field that matches the
        // entity type is filled, and skipVerification is either true or null.
        PrimaryButton(
            text = stringResource(
                if (isCompany) R.string.kyb_editor_submit_company
                else R.string.kyb_editor_submit_person,
            ),
            onClick = {
                focusManager.clearFocus()
                keyboardController?.hide()
                val result = validateEditorFields(
                    isCompany,
                    name.value,
                    email.value,
                    role.value,
                    ownershipPercent.floatValue,
                    nationality.value,
                    isRepresentatives,
                    emailRequired,
                )
                if (result.isNotEmpty()) {
                    // Errors replace the previous map wholesale, and the labelled return leaves
                    // the click handler without calling onSave, so the form stays open.
                    errors.value = result
                    return@PrimaryButton
                }
                val finalOwnership = Math.rint(ownershipPercent.floatValue.toDouble()).toInt()
                val input = KybKeyPersonInput(
                    entityType = entityType.value,
                    fullName = if (!isCompany) name.value.trim().ifBlank { null } else null,
                    companyName = if (isCompany) name.value.trim().ifBlank { null } else null,
                    role = role.value.ifBlank { null },
                    position = position.value.trim().ifBlank { null },
                    email = email.value.trim().ifBlank { null },
                    ownershipPercent = finalOwnership.toDouble(),
                    nationality = nationality.value.trim().ifBlank { null },
                    registrationNumber = registrationNumber.value.trim().ifBlank { null },
                    skipVerification = if (skipVerification.value) true else null,
                )
                onSave(initial?.let { input.copy(localId = it.localId) } ?: input)
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Composed after the main Column so it is drawn on top of it. Choosing a country stores its
    // alpha-2 code, clears the nationality error and closes the modal, while dismissing only
    // closes it. The resolved country is passed as both the current and the preselected value.
    if (pickerOpen.value) {
        CountrySelectionModal(
            countries = countries,
            selectedCountry = selectedCountry,
            preselectedCountry = selectedCountry,
            onCountrySelected = { country ->
                nationality.value = country.alpha2Code
                errors.value = errors.value - "nationality"
                pickerOpen.value = false
            },
            onDismiss = { pickerOpen.value = false },
        )
    }
}

// ── Sub-views ────────────────────────────────────────────────────────────────

// Button showing the chosen nationality (flag and name) with a dropdown arrow.
@Composable
private fun NationalityPickerButton(
    country: Country?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(ThemeManager.radiusButton))
            .background(ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No flag is drawn until a country resolves. The flag view receives the lowercase
            // alpha-2 code.
            if (country != null) {
                RemoteFlagView(country.alpha2Code.lowercase(Locale.ROOT), 20.dp)
            }
            // Falls back to a fixed English prompt when no country is chosen.
            Text(
                text = country?.name ?: "Select country",
                style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
                color = ThemeManager.pillText,
                maxLines = 1,
            )
        }
        Icon(
            Icons.Default.KeyboardArrowDown,
            contentDescription = null,
            tint = ThemeManager.pillText,
            modifier = Modifier
                .padding(start = 12.dp)
                .size(20.dp),
        )
    }
}

// Uppercases the first character, leaving the rest unchanged.
private fun String.capitalize(): String {
    if (isEmpty()) return this
    // Only a lowercase first character changes, so "ubo" becomes "Ubo" and "Ubo" stays as it is.
    return replaceFirstChar { if (it.isLowerCase()) it.uppercase() else it.toString() }
}

/**
 * A 50 percent corner rounds each corner by half the shorter side, giving fully rounded ends. It
 * is shared by the tab strip, the tabs and the role chips.
 */
private val PILL_SHAPE = RoundedCornerShape(50)

// MARK: - Entity Tab

@Composable
private fun EntityTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The selected tab takes the page background so it stands out from the surface-colored strip.
    // Unselected tabs stay transparent with dimmed text.
    Box(
        modifier = modifier
            .clip(PILL_SHAPE)
            .background(if (selected) ThemeManager.background else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) ThemeManager.button1
            else ThemeManager.pillText.copy(alpha = 0.6f),
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
        )
    }
}

// MARK: - Role Chip

@Composable
private fun RoleChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The selected chip fills with the button color and uses the button text color. Other chips
    // use the surface color.
    Box(
        modifier = Modifier
            .clip(PILL_SHAPE)
            .background(if (selected) ThemeManager.button1 else ThemeManager.surface2)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    ) {
        Text(
            text = label,
            color = if (selected) ThemeManager.buttonText1 else ThemeManager.pillText,
            style = DiditTypography.caption.copy(fontWeight = FontWeight.Medium),
        )
    }
}
