/*
 * Renders the search step of a company (KYB) check, where the user picks a registry country, a US
 * state when that country is the US, and enters a company name and/or registration number before
 * asking the coordinator to search. Initial field values come from the coordinator's saved search
 * if one exists, otherwise from the session's expected details. The selected country is filled by
 * a one-time effect and then only changes through the country picker. A second effect fires the
 * search by itself, at most once, when the expected details fully prefill the form and no saved
 * search exists. The coordinator's loading and error flows drive a loader that replaces the form,
 * the error line and the button state.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.buildSearchCountryCode
import me.didit.sdk.features.kyb.isUSCountry
import me.didit.sdk.features.kyb.splitSearchCountryCode
import me.didit.sdk.features.kyb.components.UsStateSelectionModal
import me.didit.sdk.features.kyb.components.UsStateSelectorButton
import me.didit.sdk.models.Country
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.RemoteFlagView
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager
import java.util.Locale

/**
 * Keeps all form state locally in remembered state and sends it to the coordinator only as trimmed
 * values plus a country code built by buildSearchCountryCode. currentStep and totalSteps only feed
 * the header.
 */
@Composable
fun CompanySearchScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    // Read once with no key, so later changes to the coordinator's accepted list do not rebuild
    // the picker list while this screen stays composed.
    val acceptedCountries = remember { coordinator.acceptedCountries }
    val countries = remember(acceptedCountries) {
        if (acceptedCountries.isEmpty()) {
            // No accepted countries configured: fall back to every ISO 3166-1
            // country so the user can search anywhere in the world.
            Locale.getISOCountries()
                .mapNotNull { iso2 -> CountryUtils.alpha2ToAlpha3(iso2)?.let { Country.from(it) } }
                .sortedBy { it.name }
        } else {
            // Entries that Country.fromAny cannot resolve are dropped silently, so an accepted
            // list made only of unknown codes yields an empty picker and no auto-selected country.
            acceptedCountries.mapNotNull { Country.fromAny(it) }.sortedBy { it.name }
        }
    }
    val expectedDetails = remember { coordinator.sessionStepData?.kybExpectedDetails }
    // Expected registry country split into (country code, US region).
    val expected = splitSearchCountryCode(expectedDetails?.registryCountry)
    val assertedCompanyName = remember { expectedDetails?.companyName.orEmpty() }
    val assertedRegistrationNumber = remember {
        expectedDetails?.registrationNumber.orEmpty()
    }
    // These three reads take the coordinator's values at first composition only; later changes to
    // those flows do not overwrite what the user is typing.
    val savedCompanyName = remember { coordinator.searchCompanyName.value }
    val savedRegistrationNumber = remember { coordinator.searchRegistrationNumber.value }
    val savedCountryCode = remember { coordinator.searchCountry.value.orEmpty() }
    val savedParts = splitSearchCountryCode(savedCountryCode)
    // Any one saved value counts. For example, a saved country with a blank name still makes this
    // true, so the name field starts blank rather than taking the expected company name.
    val hasSavedSearch = savedCountryCode.isNotEmpty() ||
        savedCompanyName.isNotBlank() ||
        savedRegistrationNumber.isNotBlank()

    var companyName by remember {
        mutableStateOf(
            if (hasSavedSearch) savedCompanyName else assertedCompanyName
        )
    }
    var registrationNumber by remember {
        mutableStateOf(
            if (hasSavedSearch) savedRegistrationNumber else assertedRegistrationNumber
        )
    }
    var selectedCountry by remember { mutableStateOf<Country?>(null) }
    var showCountryPicker by remember { mutableStateOf(false) }
    var showUsStatePicker by remember { mutableStateOf(false) }
    var selectedUsState by remember {
        // Unlike the name and number, the state picks the saved region whenever one exists and
        // falls back to the expected region even when other saved values exist.
        mutableStateOf(
            if (savedParts.second.isNotEmpty()) savedParts.second else expected.second
        )
    }

    // Stays false until a country is chosen, so the state row and the state requirement in
    // canSearch appear only after selection.
    val isUS = selectedCountry?.let { isUSCountry(it.alpha2Code) } ?: false
    // The selected code is uppercased but expected.first is compared as is. When this is true, the
    // country row becomes read-only.
    val countryIsPrefilled = expected.first.isNotEmpty() &&
        selectedCountry?.alpha2Code?.uppercase() == expected.first
    val stateIsPrefilled = countryIsPrefilled && expected.second.isNotEmpty()
    var hasInitializedSelectedCountry by remember { mutableStateOf(false) }

    // Pick the initial country once: saved search, then expected details,
    // then the detected country, then the system locale.
    LaunchedEffect(Unit) {
        // Sets the remembered flag first, so a later restart of this effect inside the same
        // composition does not choose a country again over the user's choice.
        if (hasInitializedSelectedCountry) return@LaunchedEffect
        hasInitializedSelectedCountry = true
        if (selectedCountry == null && countries.isNotEmpty()) {
            // Each candidate source must resolve to an entry in countries, matched by code, or it
            // falls through to the next source. For example, a saved country outside the accepted
            // list is skipped in favour of the expected one.
            val saved = savedParts.first.takeIf { it.isNotEmpty() }
                ?.let { Country.fromAlpha2(it) ?: Country.from(it) }
                ?.let { c -> countries.firstOrNull { it.code == c.code } }
            if (saved != null) { selectedCountry = saved; return@LaunchedEffect }
            val expectedMatch = (expected.first.ifEmpty { null } ?: coordinator.sessionStepData?.countryExpected)
                ?.let { Country.from(it) ?: Country.fromAlpha2(it) }
                ?.let { c -> countries.firstOrNull { it.code == c.code } }
            if (expectedMatch != null) { selectedCountry = expectedMatch; return@LaunchedEffect }
            // The detected value is read only once here; if detection started by the next effect
            // finishes later, it is not applied, and the system-locale step decides instead.
            val detected = GeolocationManager.detectedCountry.value
                ?.let { Country.fromAlpha2(it) }
                ?.let { c -> countries.firstOrNull { it.code == c.code } }
            if (detected != null) { selectedCountry = detected; return@LaunchedEffect }
            val systemAlpha2 = Locale.getDefault().country.uppercase()
            countries.firstOrNull {
                it.alpha2Code.uppercase() == systemAlpha2
            }?.let { selectedCountry = it }
        }
    }

    // Start country detection if it hasn't been attempted yet.
    LaunchedEffect(Unit) {
        // The detectionAttempted guard avoids starting detection again on each visit to the
        // screen.
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    // The trimmed name must have at least three characters unless a registration number is given.
    // For example, "  AB " trims to "AB", length 2, so searching needs a number too.
    val canSearch = selectedCountry != null &&
        (registrationNumber.isNotBlank() || companyName.trim().length >= 3) &&
        (!isUS || selectedUsState.isNotBlank())

    // Auto-run search when backend pre-filled kyb_expected_details and the user
    // has not saved earlier results.
    val canAutoRun = expected.first.isNotEmpty() &&
        (assertedCompanyName.isNotEmpty() || assertedRegistrationNumber.isNotEmpty()) &&
        !hasSavedSearch
    // Remembered, so the automatic search fires at most once while this screen stays composed,
    // even if the user restores the expected values by hand.
    var hasAutoRunSearch by remember { mutableStateOf(false) }
    LaunchedEffect(
        selectedCountry,
        selectedUsState,
        companyName,
        registrationNumber,
        isLoading,
    ) {
        // The effect restarts whenever any key changes. It waits out a running search and gives up
        // once the user edits any prefilled value, because every field must still equal the
        // expected details.
        if (!canAutoRun || hasAutoRunSearch || isLoading) return@LaunchedEffect
        if (
            !countryIsPrefilled ||
            selectedUsState != expected.second ||
            companyName != assertedCompanyName ||
            registrationNumber != assertedRegistrationNumber ||
            !canSearch
        ) {
            return@LaunchedEffect
        }
        // Set before the call, so a recomposition caused by the search itself cannot start a
        // second automatic search.
        hasAutoRunSearch = true
        // Delegated state cannot be smart-cast, so the country is copied to a local; canSearch
        // already requires a country here.
        val country = selectedCountry ?: return@LaunchedEffect
        coordinator.searchCompany(
            countryCode = buildSearchCountryCode(country.alpha2Code, selectedUsState),
            name = companyName.trim(),
            registrationNumber = registrationNumber.trim(),
        )
    }

    // The tap detector on the whole container drops focus and the keyboard when the user taps
    // outside a field.
    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Tapping outside the fields dismisses the keyboard.
                detectTapGestures(onTap = {
                    focusManager.clearFocus()
                    keyboard?.hide()
                })
            }
            .padding(horizontal = DiditDimensions.spacingXL),
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose,
        )
        
        Spacer(modifier = Modifier.height(DiditDimensions.spacingLG))
        
        // Title
        Text(
            text = stringResource(R.string.kyb_search_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )
        
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        
        // Description
        Text(
            text = stringResource(R.string.kyb_search_description),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
        
        // While loading, the whole form is swapped for a spinner, so the fields and the error line
        // are not composed and cannot be edited mid-request.
        if (isLoading) {
            // Show blocking loader while the search request is in flight.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(40.dp),
                    color = ThemeManager.panel,
                    strokeWidth = 2.5.dp,
                )
                Spacer(Modifier.height(DiditDimensions.spacingLG))
                Text(
                    text = stringResource(R.string.kyb_search_searching),
                    style = DiditTypography.body,
                    color = ThemeManager.surface1,
                )
            }
        } else {
            // Fields
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.Start
            ) {
                Spacer(modifier = Modifier.height(24.dp))
                
                Text(
                    text = stringResource(R.string.kyb_search_country_label).uppercase(),
                    style = DiditTypography.smallCaption.copy(
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                    ),
                    color = ThemeManager.surface1,
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )
                
                // Country selection button
                val countryEnabled = !countryIsPrefilled
                // The row is clickable only when the country was not prefilled from the expected
                // details. Focus is cleared first so the keyboard does not stay over the picker
                // sheet.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(ThemeManager.radiusButton))
                        .background(ThemeManager.surface2)
                        .clickable(enabled = countryEnabled) {
                            focusManager.clearFocus()
                            showCountryPicker = true
                        }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Row(
                        modifier = Modifier.weight(1f),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // No flag is drawn until a country is chosen; the placeholder text then
                        // stands in the same row.
                        selectedCountry?.let {
                            RemoteFlagView(countryCode = it.alpha2Code.lowercase(), size = 20.dp)
                        }
                        Text(
                            text = selectedCountry?.name ?: stringResource(R.string.kyb_search_select_country),
                            style = DiditTypography.body.copy(
                                fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                            ),
                            color = if (selectedCountry != null) ThemeManager.pillText else ThemeManager.secondary,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The arrow is shown only when the row is tappable, which marks a prefilled
                    // country as fixed.
                    if (countryEnabled) {
                        Icon(
                            imageVector = Icons.Default.KeyboardArrowDown,
                            contentDescription = null,
                            modifier = Modifier
                                .padding(start = 12.dp)
                                .size(20.dp),
                            tint = ThemeManager.pillText
                        )
                    }
                }

                // The state selector is composed only for the US and is locked when both the
                // country and the region came from the expected details.
                if (isUS) {
                    Spacer(modifier = Modifier.height(24.dp))
                    Text(
                        text = stringResource(R.string.kyb_search_us_state_label).uppercase(),
                        style = DiditTypography.smallCaption.copy(
                            fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                        ),
                        color = ThemeManager.surface1,
                        modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                    )
                    UsStateSelectorButton(
                        selectedCode = selectedUsState,
                        onClick = {
                            focusManager.clearFocus()
                            showUsStatePicker = true
                        },
                        enabled = !stateIsPrefilled,
                    )
                }
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // Company name field
                Text(
                    text = stringResource(R.string.kyb_editor_company_name).uppercase(),
                    style = DiditTypography.smallCaption.copy(
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                    ),
                    color = ThemeManager.surface1,
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )
                SearchTextField(
                    value = companyName,
                    onValueChange = { companyName = it },
                    placeholder = stringResource(R.string.kyb_field_company_name_placeholder),
                    // Disable the company‑name input until a country (and, for
                    // the US, a state) is selected.
                    enabled = selectedCountry != null && (!isUS || selectedUsState.isNotBlank()),
                    onDone = {
                        focusManager.clearFocus()
                        keyboard?.hide()
                    },
                )
                
                Spacer(modifier = Modifier.height(24.dp))
                
                // Registration number field
                Text(
                    text = stringResource(R.string.kyb_field_registration_number).uppercase(),
                    style = DiditTypography.smallCaption.copy(
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Medium
                    ),
                    color = ThemeManager.surface1,
                    modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)
                )
                SearchTextField(
                    value = registrationNumber,
                    onValueChange = { registrationNumber = it },
                    placeholder = stringResource(R.string.kyb_field_registration_number_placeholder),
                    // Same gate as the company‑name field above.
                    enabled = selectedCountry != null && (!isUS || selectedUsState.isNotBlank()),
                    onDone = {
                        keyboard?.hide()
                        focusManager.clearFocus()
                    },
                )
                
                // The coordinator's error is shown only in the form branch, so it is hidden while
                // a search is loading.
                if (errorMessage != null) {
                    Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
                    Text(
                        text = errorMessage!!,
                        color = Color(0xFFE53E3E),
                        style = DiditTypography.smallCaption
                    )
                }
            }
        }
        
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
        
        // Search button
        PrimaryButton(
            text = if (isLoading) stringResource(R.string.kyb_search_searching) else stringResource(R.string.kyb_search_button),
            onClick = {
                focusManager.clearFocus()
                keyboard?.hide()
                val country = selectedCountry ?: return@PrimaryButton
                scope.launch {
                    // The search runs in the composition's coroutine scope, so leaving the screen
                    // cancels a request that is still running. The state code is passed even for
                    // non-US countries; the picker below clears it on such a selection.
                    coordinator.searchCompany(
                        countryCode = buildSearchCountryCode(country.alpha2Code, selectedUsState),
                        name = companyName.trim(),
                        registrationNumber = registrationNumber.trim(),
                    )
                }
            },
            enabled = canSearch && !isLoading,
            modifier = Modifier.fillMaxWidth()
        )
        
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        
        PoweredByView(modifier = Modifier.fillMaxWidth())
        
        Spacer(modifier = Modifier.height(DiditDimensions.spacingSM))
    }
    
    // Country picker sheet
    if (showCountryPicker) {
        // The current country is passed as both the selected and the preselected value so the
        // sheet opens on it.
        CountrySelectionModal(
            onDismiss = { showCountryPicker = false },
            onCountrySelected = { country ->
                selectedCountry = country
                if (!isUSCountry(country.alpha2Code)) selectedUsState = ""
                showCountryPicker = false
            },
            countries = countries,
            selectedCountry = selectedCountry,
            preselectedCountry = selectedCountry,
        )
    }

    if (showUsStatePicker) {
        // The selection callback only stores the code; closing the sheet happens through
        // onDismiss.
        UsStateSelectionModal(
            selectedState = selectedUsState,
            onStateSelected = { selectedUsState = it.code },
            onDismiss = { showUsStatePicker = false },
        )
    }
}

/**
 * Draws a single-line text field whose Done key runs the caller's handler. When disabled, the text
 * and border fade to half opacity while the background stays solid. The placeholder fades to a
 * further half of that, so 0.5 when enabled and 0.25 when disabled, and it shows only while the
 * value is empty.
 */
@Composable
private fun SearchTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    enabled: Boolean,
    onDone: () -> Unit,
) {
    val alpha = if (enabled) 1f else 0.5f
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        textStyle = DiditTypography.body.copy(
            color = ThemeManager.pillText.copy(alpha = alpha)
        ),
        cursorBrush = SolidColor(ThemeManager.button1),
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        // Run the onDone handler from the keyboard's "Done" action.
        keyboardActions = KeyboardActions(
            onDone = { onDone() },
        ),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        width = 2.dp,
                        color = ThemeManager.surface2.copy(alpha = alpha),
                        shape = RoundedCornerShape(ThemeManager.radiusButton)
                    )
                    .clip(RoundedCornerShape(ThemeManager.radiusButton))
                    .background(ThemeManager.surface2)
                    .padding(16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // The placeholder is composed before inner() in the Box, so the real text field
                // draws on top of it and still takes the input.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        style = DiditTypography.body,
                        color = ThemeManager.pillText.copy(alpha = alpha * 0.5f)
                    )
                }
                inner()
            }
        }
    )
}
