/*
 * Lets the user choose an issuing country and a document type, then passes the choice to
 * DocumentCoordinator. The starting country comes from the first source that applies: the
 * session's expected country, an already detected geolocation country, the only allowed country,
 * or else the first allowed country marked provisional. A later geolocation result can replace
 * only that provisional pick. When the session has a non-document ID method for the selected
 * country, the screen wires the coordinator's idMethods callbacks and shows IdMethodsStepView
 * instead of the document cards. Otherwise the Continue button logs a click event and then calls
 * didSelectDocument.
 */
package me.didit.sdk.features.document.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.network.EventService
import me.didit.sdk.core.utils.GeolocationManager
import me.didit.sdk.features.document.DocumentCoordinator
import me.didit.sdk.features.document.DocumentCountrySelection
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.document.components.DocumentSelectorCard
import me.didit.sdk.features.document.components.SelectedCountryView
import me.didit.sdk.features.idmethods.IdMethodsModel
import me.didit.sdk.features.idmethods.ui.IdMethodsStepView
import me.didit.sdk.models.Country
import me.didit.sdk.models.DocumentType
import me.didit.sdk.models.SessionEventComponent
import me.didit.sdk.models.SessionEventStep
import me.didit.sdk.models.session.ImageCaptureMethod
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SectionLabel
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * currentFeatureIndex is zero-based, because the header shows it plus one. onClose is passed
 * straight to the header and to IdMethodsStepView, while onExit is used only by the ID-method
 * view.
 */
@Composable
fun DocumentSelectionScreen(
    coordinator: DocumentCoordinator,
    totalFeatures: Int,
    currentFeatureIndex: Int,
    onClose: (() -> Unit)? = null,
    onExit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Session data is read once, when the screen first enters composition; later changes in
    // DiditSdk are not picked up until the screen is recreated.
    val sessionData = remember { DiditSdk.getSessionStepData() }
    val documentsAllowed = sessionData?.documentsAllowed
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var selectedDocument by remember { mutableStateOf<DocumentType?>(null) }
    var selectedCountry by remember { mutableStateOf<Country?>(null) }
    // The country the modal highlights as suggested; it is set by the automatic choices and the
    // geolocation upgrade, but not when the user picks in the modal.
    var preselectedCountry by remember { mutableStateOf<Country?>(null) }
    var showCountrySelector by remember { mutableStateOf(false) }
    // Checked and set at the start of the first initialisation effect, so its country defaults are
    // applied at most once while this state is remembered.
    var hasInitialized by remember { mutableStateOf(false) }

    // Track whether the current country was auto-selected as a fallback guess (provisional).
    // When true, background geolocation can still upgrade the selection if it
    // identifies a different country in our allowed set. Once the user picks a
    // country in the selector, any later detection result is ignored.
    var isCountryProvisional by remember { mutableStateOf(false) }

    // Each new detection value recomposes the screen and restarts the upgrade effect keyed on it.
    val detectedCountry by GeolocationManager.detectedCountry.collectAsState()

    // A missing documentsAllowed becomes an empty code list, which leads to the no-countries error
    // view. The allowed codes are narrowed by IdMethodsModel against the session's ID verification
    // methods.
    val availableCountries = remember(documentsAllowed, sessionData) {
        Country.fromAllowedCodes(
            IdMethodsModel.selectableCountryCodes(
                documentsAllowed?.allowedCountryCodes().orEmpty(),
                sessionData?.idVerificationMethods
            )
        )
    }

    // Only with two or more countries can the user open the selector; with exactly one it is
    // picked silently, and with none the error view is shown.
    val needsCountrySelection = availableCountries.size > 1
    val isSingleCountry = availableCountries.size == 1
    val hasNoCountries = availableCountries.isEmpty()
    // With no capture methods in the session, camera scan is the only method assumed.
    val allowedMethods = sessionData?.imageCaptureMethodsAllowed ?: listOf(ImageCaptureMethod.CAMERA_SCAN)
    // List equality depends on order and size, so the photo label appears only when camera scan is
    // the single allowed method; for example, camera scan plus any other method gives the generic
    // Continue label.
    val buttonTitle = if (allowedMethods == listOf(ImageCaptureMethod.CAMERA_SCAN)) {
        stringResource(R.string.document_take_photo_front)
    } else {
        stringResource(R.string.common_continue)
    }

    // Recomputed when the selected country changes, so the list already matches the new country in
    // the same composition in which the document effect runs.
    val availableDocuments = remember(selectedCountry, sessionData) {
        val country = selectedCountry?.code ?: return@remember emptyList()
        if (sessionData == null) return@remember emptyList()
        documentsAllowed?.enabledDocuments(country, sessionData.expectedDocumentTypes) ?: emptyList()
    }

    LaunchedEffect(Unit) {
        if (hasInitialized) return@LaunchedEffect
        hasInitialized = true

        // countryExpected is preferred over country, and the code is kept only if it is among the
        // available countries.
        val expectedCode = sessionData?.countryExpected ?: sessionData?.country
        if (expectedCode != null) {
            Country.from(expectedCode)?.let { country ->
                if (availableCountries.any { it.code == country.code }) {
                    preselectedCountry = country
                    selectedCountry = country
                }
            }
        }

        // Reads the current detection value once, so this step applies only if detection finished
        // before the screen opened; later results go through the upgrade effect.
        if (selectedCountry == null) {
            GeolocationManager.detectedCountry.value?.let { alpha2Code ->
                Country.fromAlpha2(alpha2Code)?.let { country ->
                    if (availableCountries.any { it.code == country.code }) {
                        preselectedCountry = country
                        selectedCountry = country
                    }
                }
            }
        }

        // A single country is selected without being marked preselected or provisional, so
        // geolocation can never replace it.
        if (selectedCountry == null && isSingleCountry) {
            selectedCountry = availableCountries.firstOrNull()
        }

        // With several countries and nothing matched, the first is a provisional guess; for
        // example, with available [A, B, C] and no expected or detected country, A is selected and
        // a later detection of B can switch the selection to B.
        if (selectedCountry == null && availableCountries.isNotEmpty()) {
            val fallback = availableCountries.first()
            preselectedCountry = fallback
            selectedCountry = fallback
            isCountryProvisional = true
        }
    }

    // Upgrade the provisional country selection if background geolocation reveals a
    // different country.
    LaunchedEffect(detectedCountry) {
        // geoUpgrade returns a replacement country or null; after one replacement the provisional
        // flag is cleared, so at most one upgrade happens.
        DocumentCountrySelection.geoUpgrade(isCountryProvisional, detectedCountry, availableCountries)?.let {
            isCountryProvisional = false
            preselectedCountry = it
            selectedCountry = it
        }
    }

    // User picked a country in the selector → they commit to this choice. Any later
    // background geolocation result is ignored.
    val markCountryAsCommitted: (Country) -> Unit = remember {
        { country: Country ->
            selectedCountry = country
            // Clearing the flag makes geoUpgrade ignore every later detection result;
            // preselectedCountry is left unchanged here.
            isCountryProvisional = false
        }
    }

    LaunchedEffect(Unit) {
        // Starts detection only if GeolocationManager reports no earlier attempt, so reopening the
        // screen does not request it again.
        if (!GeolocationManager.detectionAttempted.value) {
            GeolocationManager.detectCountry()
        }
    }

    // Auto-select the first available document whenever the country changes
    LaunchedEffect(selectedCountry) {
        // Any document the user picked is replaced by the first document of the new country; an
        // empty list gives null, which disables the button.
        selectedDocument = if (selectedCountry == null) null
            else availableDocuments.firstOrNull()
    }

    // ID verification methods for the selected country
    val selectedCountryCode = selectedCountry?.code
    // The key is selectedCountry, while the value is computed from its code.
    val methods = remember(selectedCountry, sessionData) {
        IdMethodsModel.methodsForCountry(sessionData?.idVerificationMethods, selectedCountryCode)
    }
    val hasNonDocumentMethod = remember(selectedCountry, sessionData) {
        IdMethodsModel.hasNonDocumentMethod(sessionData?.idVerificationMethods, selectedCountryCode)
    }
    // This is the coordinator's idMethods instance, and it is released below when the screen
    // leaves composition or the instance changes.
    val idMethods = coordinator.idMethods

    DisposableEffect(idMethods) {
        onDispose { idMethods.onDisposeIdMethods() }
    }

    // Does nothing until a document is chosen. country_code is added to the event data only when a
    // country is set, and the event is logged before the coordinator is told.
    val onContinue: () -> Unit = {
        selectedDocument?.let { doc ->
            val data = buildMap {
                put("document_type", doc.apiString)
                selectedCountry?.code?.let { put("country_code", it) }
            }
            EventService.buttonClicked(
                component = SessionEventComponent.PRIMARY_BUTTON,
                stepName = SessionEventStep.DOCUMENT_SELECT_DOCUMENT_AND_COUNTRY,
                buttonText = buttonTitle,
                data = data
            )
            coordinator.didSelectDocument(doc, selectedCountry?.code)
        }
    }

    // Two-step ID method flow: show the method list / inline method view.
    if (hasNonDocumentMethod && selectedCountryCode != null) {
        // The code is copied into a non-null local so the callbacks below capture a fixed value.
        val code = selectedCountryCode
        // Reruns when the country, its methods, its documents or the selector flag change,
        // re-registering all three callbacks before start so they use the current country code.
        LaunchedEffect(methods, selectedCountryCode, availableDocuments, needsCountrySelection) {
            idMethods.onDocumentSelected = { m, doc ->
                coordinator.didSelectIdMethod(m, doc, code)
            }
            idMethods.onResponse = { data ->
                coordinator.didCompleteIdMethodResponse(data)
            }
            idMethods.onComplete = { result ->
                coordinator.didCompleteIdMethod(result)
            }
            idMethods.start(methods, code, availableDocuments, needsCountrySelection)
        }

        // Null when there is one country, so the ID-method view offers no change action.
        val onCountryChangeTap: (() -> Unit)? =
            if (needsCountrySelection) remember { { showCountrySelector = true } } else null

        IdMethodsStepView(
            coordinator = idMethods,
            countryCode = code,
            totalFeatures = totalFeatures,
            currentFeatureIndex = currentFeatureIndex,
            onClose = onClose,
            onChangeCountry = onCountryChangeTap,
            onExit = onExit,
            modifier = modifier
        )
        // The country modal can also open over the ID-method view, and a pick there changes the
        // country and restarts the effect above.
        if (showCountrySelector) {
            CountrySelectionModal(
                countries = availableCountries,
                selectedCountry = selectedCountry,
                preselectedCountry = preselectedCountry,
                onCountrySelected = markCountryAsCommitted,
                onDismiss = remember { { showCountrySelector = false } }
            )
        }
        // Returning skips the document UI, while the effects already set up in this composition
        // stay active.
        return
    }

    ScreenContainer {
        Column(modifier = modifier.fillMaxSize()) {
            // Converts the zero-based feature index to the one-based step number shown in the
            // header.
            FeatureStepsHeader(
                currentStep = currentFeatureIndex + 1,
                totalSteps = totalFeatures,
                onClose = onClose
            )

            // With no countries, only the error view is shown and the bottom button is never
            // drawn.
            if (hasNoCountries) {
                NoCountriesErrorView(modifier = Modifier.weight(1f))
            } else {
                // Content
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                        .padding(DiditDimensions.spacingLG),
                    verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL)
                ) {
                    // Title section
                    TitleSection()

                    // Selected country (tap to change if multiple)
                    selectedCountry?.let { country ->
                        SelectedCountryView(
                            country = country,
                            canChange = needsCountrySelection,
                            onClick = remember(needsCountrySelection) {
                                {
                                    // Only opens the modal when more than one country is
                                    // available.
                                    if (needsCountrySelection) showCountrySelector = true
                                }
                            }
                        )
                    }

                    // Document cards
                    if (availableDocuments.isNotEmpty()) {
                        // The selection lambda is remembered without keys; it only writes
                        // selectedDocument, so it stays valid across recompositions.
                        DocumentCards(
                            documents = availableDocuments,
                            selectedDocument = selectedDocument,
                            onDocumentSelected = remember {
                                { doc: DocumentType ->
                                    selectedDocument = doc
                                }
                            },
                            countryCode = selectedCountry?.code
                        )
                    } else if (selectedCountry != null) {
                        // Shown only after a country is chosen whose list of allowed documents is
                        // empty.
                        NoDocumentsMessage()
                    }
                }

                // Opens on top of the document content; the same markCountryAsCommitted handler
                // commits the pick.
                if (showCountrySelector) {
                    CountrySelectionModal(
                        countries = availableCountries,
                        selectedCountry = selectedCountry,
                        preselectedCountry = preselectedCountry,
                        onCountrySelected = markCountryAsCommitted,
                        onDismiss = remember { { showCountrySelector = false } }
                    )
                }

                // Bottom section
                BottomSection(
                    buttonTitle = buttonTitle,
                    isEnabled = selectedDocument != null && selectedCountry != null,
                    onContinue = onContinue
                )
            }
        }
    }
}

/**
 * Shows the fixed title and subtitle above the country and document sections.
 */
@Composable
private fun TitleSection() {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        Text(
            text = stringResource(R.string.document_select_title),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )
        Text(
            text = stringResource(R.string.document_select_subtitle),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * Lists one card per document under a section label and marks the card equal to selectedDocument.
 */
@Composable
private fun DocumentCards(
    documents: List<DocumentType>,
    selectedDocument: DocumentType?,
    countryCode: String?,
    onDocumentSelected: (DocumentType) -> Unit
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)
    ) {
        // Section label
        SectionLabel(text = stringResource(R.string.document_type_label))

        // Document cards
        Column(
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD)
        ) {
            // Each card's click handler is remembered for its own document and the callback, so
            // cards keep the same lambda between recompositions.
            documents.forEach { documentType ->
                DocumentSelectorCard(
                    documentType = documentType,
                    isSelected = selectedDocument == documentType,
                    onClick = remember(onDocumentSelected, documentType) {
                        { onDocumentSelected(documentType) }
                    },
                    countryCode = countryCode
                )
            }
        }
    }
}

/**
 * Centered notice that the selected country offers no document types.
 */
@Composable
private fun NoDocumentsMessage() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = DiditDimensions.spacingXL),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.document_no_documents),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * The caller passes a weight modifier, so the centered message fills the space below the header.
 */
@Composable
private fun NoCountriesErrorView(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingXL),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = stringResource(R.string.document_configuration_error),
            style = DiditTypography.title,
            color = ThemeManager.primary
        )
        Spacer(modifier = Modifier.height(DiditDimensions.spacingMD))
        Text(
            text = stringResource(R.string.document_no_countries),
            style = DiditTypography.body,
            color = ThemeManager.secondary
        )
    }
}

/**
 * Draws the separator, the data-protection note, the primary button and the powered-by footer; the
 * button is disabled until both a country and a document are selected.
 */
@Composable
private fun BottomSection(
    buttonTitle: String,
    isEnabled: Boolean,
    onContinue: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(DiditDimensions.spacingLG),
        verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingMD),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        ButtonSeparator()

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The shield icon is decorative, so it has no content description and screen readers
            // rely on the text beside it.
            Icon(
                painter = painterResource(R.drawable.security_safe),
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = ThemeManager.surface1
            )
            Spacer(modifier = Modifier.width(DiditDimensions.spacingXS))
            Text(
                text = stringResource(R.string.document_info_protection),
                style = DiditTypography.caption,
                color = ThemeManager.surface1
            )
        }

        PrimaryButton(
            text = buttonTitle,
            onClick = onContinue,
            enabled = isEnabled,
            modifier = Modifier.fillMaxWidth()
        )

        PoweredByView()
    }
}
