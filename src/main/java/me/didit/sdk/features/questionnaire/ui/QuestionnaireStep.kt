/*
 * Renders the questionnaire step and keeps its answers in Compose state, keyed by question id,
 * which every input writes back to. On each recomposition the answers go to ConditionEvaluator,
 * which decides which questions are shown and which of the shown ones are required, so one answer
 * can reveal, hide or require another. QuestionField picks an input for each question type and
 * reports every edit as a whole new QuestionnaireAnswerValue, built from the shared Field,
 * ChoiceRow and CountryField inputs. Continue marks the required shown questions that have no
 * answer; when none are left, the shown questions and the answers go to QuestionnaireApi.submit
 * and the reply goes to the controller.
 */
package me.didit.sdk.features.questionnaire.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch
import me.didit.sdk.DiditSdk
import me.didit.sdk.R
import me.didit.sdk.core.utils.CountryUtils
import me.didit.sdk.features.document.components.CountrySelectionModal
import me.didit.sdk.features.questionnaire.QuestionnaireApi
import me.didit.sdk.features.questionnaire.components.inputs.QuestionnaireFileUpload
import me.didit.sdk.features.questionnaire.utils.ConditionEvaluator
import me.didit.sdk.models.Country
import me.didit.sdk.models.session.AddressData
import me.didit.sdk.models.session.PhoneNumberData
import me.didit.sdk.models.session.QuestionType
import me.didit.sdk.models.session.QuestionnaireAnswerValue
import me.didit.sdk.models.session.QuestionnaireChoice
import me.didit.sdk.models.session.QuestionnaireQuestion
import me.didit.sdk.models.session.SessionCurrentStep
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.flow.VerificationFlowController
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * The questionnaire step: the questions the rules make visible, one input each. Continue marks
 * the visible required questions left empty, or else sends the visible answers and moves on.
 */
@Composable
internal fun QuestionnaireStep(controller: VerificationFlowController) {
    // The step data is read once, when the step enters composition, and is not read again on later
    // recompositions.
    val stepData = remember { DiditSdk.getSessionStepData() }
    // Without step data there are no questions and no graph, so only the title and the Continue
    // button are drawn.
    val questions = stepData?.questionnaireQuestions.orEmpty()
    val graph = stepData?.questionnaireGraph
    // The map is replaced as a whole on every edit, never changed in place, so each write is a new
    // state value and triggers recomposition. Answers to questions that become hidden stay in the
    // map.
    var answers by remember { mutableStateOf(emptyMap<String, QuestionnaireAnswerValue>()) }
    // This is filled only by Continue. It is emptied one id at a time as the user answers those
    // questions.
    var missing by remember { mutableStateOf(emptySet<String>()) }
    var loading by remember { mutableStateOf(false) }
    // This holds the message of the last failed submit, or null. It is cleared when a new submit
    // starts.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // This is null when the session has no graph. isQuestionVisible then receives no graph and no
    // visible node ids.
    val visibleNodeIds = graph?.let { ConditionEvaluator.getVisibleNodeIds(it, answers) }
    val visible = questions.filter { ConditionEvaluator.isQuestionVisible(it, graph, answers, visibleNodeIds) }
    // This is recomputed from the current answers on each recomposition, so a requiredIf rule that
    // depends on another answer takes effect as soon as that answer changes.
    val required = visible.filter { ConditionEvaluator.isFieldRequired(it.required, it.requiredIf, answers) }.map { it.id }

    ScreenContainer {
        // featureIndex appears to be zero-based, since one is added for the header. For example,
        // index 2 shows as step 3 of totalFeatures.
        FeatureStepsHeader(
            currentStep = controller.featureIndex(SessionCurrentStep.QUESTIONNAIRE) + 1,
            totalSteps = controller.totalFeatures,
            onClose = controller::close,
        )
        // weight(1f) lets the questions take the remaining height and scroll inside it, which
        // keeps the separator and Continue button below them on screen.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(vertical = DiditDimensions.spacingLG),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingXL),
        ) {
            Text(stringResource(R.string.questionnaire_title), style = DiditTypography.title, color = ThemeManager.primary)
            for (question in visible) {
                // Keying by id ties each field's remembered state, such as the typed text of a
                // number question, to its own question. Without the key, a question appearing or
                // disappearing above it could move that state to a different question.
                key(question.id) {
                    // Any edit replaces that question's answer and clears only that question's
                    // missing mark. The other marks remain until the next Continue.
                    QuestionField(question, answers[question.id], question.id in required, question.id in missing) { value ->
                        answers = answers + (question.id to value)
                        missing = missing - question.id
                    }
                }
            }
            // When the exception had no message, error is null and nothing is shown.
            error?.let { Text(it, style = DiditTypography.caption, color = ThemeManager.semanticError) }
        }
        ButtonSeparator()
        // On tap, a required id counts as missing when its answer is absent or reports isEmpty.
        // For example, with required a and b, a answered "x" and b never touched, missing becomes
        // {b} and nothing is sent.
        PrimaryButton(
            text = stringResource(R.string.common_continue),
            onClick = {
                missing = required.filter { answers[it]?.isEmpty != false }.toSet()
                if (missing.isEmpty()) {
                    // loading is reset only in the failure branch. On success it stays set while
                    // controller.advance takes the reply.
                    loading = true
                    error = null
                    scope.launch {
                        try {
                            // Only the visible questions are passed, and submit reads answers
                            // through that list. Answers left in the map for hidden questions are
                            // therefore not sent.
                            controller.advance(QuestionnaireApi.submit(visible, answers))
                        } catch (e: Exception) {
                            error = e.message
                            loading = false
                        }
                    }
                }
            },
            modifier = Modifier.padding(vertical = DiditDimensions.spacingMD),
            loading = loading,
        )
    }
}

/**
 * Draws one question: its title, marked with "*" when required, its optional description, an input
 * matched to the question type, and a required notice while the question is marked missing. Every
 * input reports a full replacement value through onAnswer.
 */
@Composable
private fun QuestionField(
    question: QuestionnaireQuestion,
    answer: QuestionnaireAnswerValue?,
    required: Boolean,
    isMissing: Boolean,
    onAnswer: (QuestionnaireAnswerValue) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        Text(if (required) "${question.title} *" else question.title, style = DiditTypography.bodyMedium, color = ThemeManager.primary)
        question.description?.let { Text(it, style = DiditTypography.caption, color = ThemeManager.secondary) }
        // The raw choices are converted on each recomposition. Both choice types read the value,
        // label and requiresTextInput of these converted choices.
        val choices = question.choices.map { QuestionnaireChoice.from(it) }
        when (question.type) {
            QuestionType.TEXT -> Field((answer as? QuestionnaireAnswerValue.Text)?.value.orEmpty(), R.string.questionnaire_answer_placeholder) {
                onAnswer(QuestionnaireAnswerValue.Text(it))
            }
            QuestionType.NUMBER -> {
                // The typed text is kept as typed; the answer is its number, or empty while it is none.
                var text by remember { mutableStateOf((answer as? QuestionnaireAnswerValue.Number)?.value?.toString().orEmpty()) }
                // "12.5" stores Number(12.5). A partial entry such as "-" stores Empty, while the
                // field keeps showing "-". The remembered text has no key, so it reads the stored
                // answer only the first time this field is composed.
                Field(text, R.string.questionnaire_answer_placeholder, KeyboardType.Decimal) {
                    text = it
                    onAnswer(it.toDoubleOrNull()?.let { n -> QuestionnaireAnswerValue.Number(n) } ?: QuestionnaireAnswerValue.Empty)
                }
            }
            QuestionType.BOOLEAN -> {
                // This is null until the user picks one, so neither Yes nor No is shown as
                // selected.
                val value = (answer as? QuestionnaireAnswerValue.BooleanValue)?.value
                ChoiceRow(stringResource(R.string.questionnaire_yes), value == true, false) { onAnswer(QuestionnaireAnswerValue.BooleanValue(true)) }
                ChoiceRow(stringResource(R.string.questionnaire_no), value == false, false) { onAnswer(QuestionnaireAnswerValue.BooleanValue(false)) }
            }
            QuestionType.SINGLE_CHOICE -> {
                val selected = answer as? QuestionnaireAnswerValue.SingleChoice
                for (choice in choices) {
                    ChoiceRow(choice.label, selected?.value == choice.value, false) {
                        // A new SingleChoice holds only the picked value, so choosing another
                        // option drops any extra text typed for the previous one.
                        onAnswer(QuestionnaireAnswerValue.SingleChoice(choice.value))
                    }
                }
                // The free-text field appears only while the picked choice asks for text input.
                if (selected != null && choices.any { it.requiresTextInput && it.value == selected.value }) {
                    Field(selected.extraText.orEmpty(), R.string.questionnaire_other_placeholder) {
                        // Clearing the field stores null instead of an empty string.
                        onAnswer(selected.copy(extraText = it.ifEmpty { null }))
                    }
                }
            }
            QuestionType.MULTIPLE_CHOICE -> {
                val selected = (answer as? QuestionnaireAnswerValue.MultipleChoice)?.values.orEmpty()
                val extraText = (answer as? QuestionnaireAnswerValue.MultipleChoice)?.extraText
                // This is true when any of the given values belongs to a choice that asks for text
                // input.
                val needsText = { values: List<String> -> choices.any { it.requiresTextInput && it.value in values } }
                for (choice in choices) {
                    ChoiceRow(choice.label, choice.value in selected, true) {
                        // Tapping a choice toggles it: a selected value is removed and an
                        // unselected one is appended.
                        val values = if (choice.value in selected) selected - choice.value else selected + choice.value
                        // Extra text survives only while some selected choice still needs it. For
                        // example, with "other" needing text and extra text "x": adding "a" to
                        // [other] keeps "x", while removing "other" to leave [] drops it.
                        onAnswer(QuestionnaireAnswerValue.MultipleChoice(values, extraText.takeIf { needsText(values) }))
                    }
                }
                if (needsText(selected)) {
                    Field(extraText.orEmpty(), R.string.questionnaire_other_placeholder) {
                        // Editing the text keeps the current selection, and an empty field stores
                        // null.
                        onAnswer(QuestionnaireAnswerValue.MultipleChoice(selected, it.ifEmpty { null }))
                    }
                }
            }
            QuestionType.PHONE -> {
                // Until the user answers, the phone defaults to the device locale's country, with
                // the calling code CountryUtils gives for it, or an empty code when it gives none.
                val phone = (answer as? QuestionnaireAnswerValue.Phone)?.value ?: PhoneNumberData(
                    countryCode = Locale.getDefault().country,
                    callingCode = CountryUtils.alpha2ToCallingCode(Locale.getDefault().country).orEmpty(),
                )
                // Picking a country replaces both the country code and the calling code but keeps
                // the typed number.
                CountryField(phone.countryCode, phone.callingCode) { country ->
                    val callingCode = CountryUtils.alpha2ToCallingCode(country.alpha2Code).orEmpty()
                    onAnswer(QuestionnaireAnswerValue.Phone(phone.copy(countryCode = country.alpha2Code, callingCode = callingCode)))
                }
                Field(phone.number, R.string.questionnaire_phone_placeholder, KeyboardType.Phone) {
                    onAnswer(QuestionnaireAnswerValue.Phone(phone.copy(number = it)))
                }
            }
            QuestionType.ADDRESS -> {
                // Until the user answers, the address holds only the device locale's country code.
                val address = (answer as? QuestionnaireAnswerValue.Address)?.value ?: AddressData(country = Locale.getDefault().country)
                val update = { value: AddressData -> onAnswer(QuestionnaireAnswerValue.Address(value)) }
                Field(address.street, R.string.questionnaire_address_street) { update(address.copy(street = it)) }
                Field(address.streetExtraInfo, R.string.questionnaire_address_street_extra) { update(address.copy(streetExtraInfo = it)) }
                Field(address.city, R.string.questionnaire_address_city) { update(address.copy(city = it)) }
                Field(address.state, R.string.questionnaire_address_state) { update(address.copy(state = it)) }
                Field(address.postalCode, R.string.questionnaire_address_postal_code) { update(address.copy(postalCode = it)) }
                // Passing null as the calling code makes the field show the country name alone.
                CountryField(address.country, null) { update(address.copy(country = it.alpha2Code)) }
            }
            // File and image questions share one uploader, which returns the whole new list of
            // files each time it changes.
            QuestionType.FILE, QuestionType.IMAGE -> QuestionnaireFileUpload(
                question = question,
                files = (answer as? QuestionnaireAnswerValue.Files)?.value.orEmpty(),
                onFilesChange = { onAnswer(QuestionnaireAnswerValue.Files(it)) },
            )
        }
        if (isMissing) {
            Text(stringResource(R.string.questionnaire_required), style = DiditTypography.caption, color = ThemeManager.semanticError)
        }
    }
}

/**
 * A single-line outlined text field, styled from the theme. placeholder is a string resource id,
 * and keyboardType defaults to plain text.
 */
@Composable
private fun Field(value: String, placeholder: Int, keyboardType: KeyboardType = KeyboardType.Text, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = DiditTypography.body.copy(color = ThemeManager.primary),
        placeholder = { Text(stringResource(placeholder)) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        shape = RoundedCornerShape(ThemeManager.radiusButton),
    )
}

/**
 * A full-width row with a radio button, or a checkbox when multiple is true, followed by the
 * label.
 */
@Composable
private fun ChoiceRow(label: String, selected: Boolean, multiple: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The controls get null handlers, so taps go to the row's clickable and the whole row acts
        // as one touch target.
        if (multiple) Checkbox(checked = selected, onCheckedChange = null) else RadioButton(selected = selected, onClick = null)
        Text(label, modifier = Modifier.padding(DiditDimensions.spacingSM), style = DiditTypography.body, color = ThemeManager.primary)
    }
}

/** The country of [alpha2Code] (with its [callingCode] when given); a tap opens the country list. */
@Composable
private fun CountryField(alpha2Code: String, callingCode: String?, onSelect: (Country) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // An unknown or empty code gives null, and the field then shows the generic country prompt
    // instead of a name.
    val country = Country.fromAlpha2(alpha2Code)
    // The list is built once per composition, from every ISO country code the platform knows,
    // sorted by name.
    val countries = remember { Country.fromAllowedCodes(Locale.getISOCountries().toList()) }
    // With a calling code the text reads like "Spain (+34)". With a null or empty calling code it
    // shows the name alone.
    Text(
        text = country?.let { if (callingCode.isNullOrEmpty()) it.name else "${it.name} (+$callingCode)" }
            ?: stringResource(R.string.questionnaire_country),
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, ThemeManager.surface2, RoundedCornerShape(ThemeManager.radiusButton))
            .clickable { open = true }
            .padding(DiditDimensions.spacingMD),
        style = DiditTypography.body,
        color = ThemeManager.primary,
    )
    // Only onDismiss sets open back to false, and onSelect is passed through unchanged.
    if (open) {
        CountrySelectionModal(
            countries = countries,
            selectedCountry = country,
            onCountrySelected = onSelect,
            onDismiss = { open = false },
        )
    }
}
