/*
 * Lets the user review, edit and submit the people and companies behind a business, grouped into
 * UBO, shareholder and representative sections. The screen holds one shared list of party inputs.
 * On first data it is prefilled from the session's prefilled parties, or else from the check
 * response, and then narrowed to the roles enabled in the session's role settings. The three
 * section lists are filtered views of that list by role and entity type, minus any sections the
 * user hid a party from, so one company can appear under both UBO and shareholder. Edits,
 * quick-adds and removals all change the shared list by local id, and Continue validates every
 * entry in order before handing a snapshot to the coordinator.
 */
package me.didit.sdk.features.kyb.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlin.math.round
import kotlinx.coroutines.launch
import me.didit.sdk.R
import me.didit.sdk.features.kyb.KybCoordinator
import me.didit.sdk.features.kyb.components.KeyPersonCard
import me.didit.sdk.features.kyb.components.KeyPersonEditor
import me.didit.sdk.features.kyb.components.PartySection
import me.didit.sdk.models.kyb.KybBeneficialOwner
import me.didit.sdk.models.kyb.KybCheckResponse
import me.didit.sdk.models.kyb.KybKeyPersonInput
import me.didit.sdk.models.kyb.KybPrefilledParty
import me.didit.sdk.models.kyb.KybRoleSettingRaw
import me.didit.sdk.models.kyb.isRoleEnabled
import me.didit.sdk.models.kyb.partyRequiresEmail
import me.didit.sdk.models.session.SessionStepData
import me.didit.sdk.ui.components.ButtonSeparator
import me.didit.sdk.ui.components.DiditFlowRow
import me.didit.sdk.ui.components.FeatureStepsHeader
import me.didit.sdk.ui.components.PoweredByView
import me.didit.sdk.ui.components.PrimaryButton
import me.didit.sdk.ui.components.ScreenContainer
import me.didit.sdk.ui.components.SdkBottomSheet
import me.didit.sdk.ui.theme.DiditDimensions
import me.didit.sdk.ui.theme.DiditTypography
import me.didit.sdk.ui.theme.ThemeManager

/**
 * Entry composable for the key-people step. currentStep and totalSteps only feed the header, and
 * onClose, when given, is passed to the header's close action.
 */
@Composable
fun KeyPeopleConfirmationScreen(
    coordinator: KybCoordinator,
    currentStep: Int,
    totalSteps: Int,
    onClose: (() -> Unit)? = null,
) {
    // Scope for launching the suspending submit from the button's click handler, which is not
    // itself a coroutine.
    val scope = rememberCoroutineScope()
    // The coordinator's flows are collected as Compose state, so changes to loading, error text,
    // session data or the check response recompose the screen.
    val isLoading by coordinator.isLoading.collectAsState()
    val errorMessage by coordinator.errorMessage.collectAsState()
    val sessionData by coordinator.sessionData.collectAsState()
    val kybCheck by coordinator.kybCheck.collectAsState()

    // Single source of truth for every party. The section lists, candidate chips, editor and
    // submit all read or write this list, and entries are matched by localId rather than by
    // position.
    val keyPeople = remember { mutableStateListOf<KybKeyPersonInput>() }
    // Set once a non-empty prefill has been applied. Later session or check updates then only
    // re-filter by role and never overwrite the user's edits.
    var hasPrefilled by remember { mutableStateOf(false) }

    val kybRoleSettings: List<KybRoleSettingRaw>? = sessionData?.kybRoleSettings
    // Role toggles come from the session's role settings. Because those settings are a key of the
    // prefill effect below, a change to them restarts it with fresh toggle values.
    val uboEnabled = isRoleEnabled("ubo", kybRoleSettings)
    val shareholderEnabled = isRoleEnabled("shareholder", kybRoleSettings)

    // Asks the coordinator once to reload the session with the key-people tag when the screen
    // first enters composition.
    LaunchedEffect(Unit) { coordinator.refreshSession("kyb_key_people") }

    // Re-runs whenever the prefilled parties, the check response or the role settings change,
    // which covers data that arrives after the first frame.
    LaunchedEffect(
        sessionData?.kybPrefilledParties,
        kybCheck,
        kybRoleSettings,
    ) {
        // After the first prefill, only roles that became disabled are applied. The list is
        // replaced only when filtering actually changed it, which avoids a needless write and
        // recomposition.
        if (hasPrefilled) {
            val filtered = filterPartiesForEnabledRoles(keyPeople.toList(), uboEnabled, shareholderEnabled)
            if (filtered != keyPeople.toList()) {
                keyPeople.clear()
                keyPeople.addAll(filtered)
            }
            return@LaunchedEffect
        }
        val currentCompanyCountry = sessionData?.kybCompany?.countryCode
        val currentPrefilledParties = sessionData?.kybPrefilledParties
        val currentKybCheck = kybCheck
        // Prefilled parties win over the check response. With neither, the result is empty and
        // nothing is written or flagged, so a later key change can still prefill.
        val prefilled = when {
            !currentPrefilledParties.isNullOrEmpty() -> prefillFromPrefilledParties(
                currentPrefilledParties,
                currentCompanyCountry,
                uboEnabled,
                shareholderEnabled,
            )
            currentKybCheck != null -> prefillFromKybCheck(
                currentKybCheck,
                currentCompanyCountry,
                uboEnabled,
                shareholderEnabled,
            )
            else -> emptyList()
        }
        // The prefill is filtered again because the builders fall back to a disabled role when no
        // enabled one exists. For example, a person whose only role is ubo is dropped while UBOs
        // are off.
        if (prefilled.isNotEmpty()) {
            keyPeople.clear()
            keyPeople.addAll(filterPartiesForEnabledRoles(prefilled, uboEnabled, shareholderEnabled))
            hasPrefilled = true
        }
    }

    // Index into keyPeople of the party being edited, or -1 when the editor is adding a new party.
    var editingIndex by remember { mutableStateOf(-1) }
    var showEditor by remember { mutableStateOf(false) }
    // Section the editor sheet was opened for; it is passed to the editor unchanged.
    var editorSection by remember { mutableStateOf(PartySection.REPRESENTATIVE) }
    // When checked, lets the user continue with no UBOs listed.
    var uboCannotIdentify by remember { mutableStateOf(false) }
    // Position in keyPeople of the party that failed validation on Continue, used to mark its
    // card; -1 means none. It is reset on edits and removals because positions can shift.
    var invalidPartyIndex by remember { mutableStateOf(-1) }
    // Sections each party was taken out of without being deleted, keyed by localId. This is used
    // when a party still belongs to another enabled section.
    val removedPartySections = remember { mutableStateMapOf<String, Set<PartySection>>() }

    // Captured so the click handler can build the localized email message, since stringResource
    // cannot be called there.
    val context = LocalContext.current

    // These derived lists recompute when keyPeople or removedPartySections change, because both
    // are snapshot state. A company with role ubo passes both the UBO and shareholder filters, so
    // it shows in both sections unless hidden from one.
    val ubos by remember {
        derivedStateOf {
            keyPeople.filter { p ->
                partyBelongsToSection(p, PartySection.UBO) &&
                    removedPartySections[p.localId]?.contains(PartySection.UBO) != true
            }
        }
    }
    val shareholders by remember {
        derivedStateOf {
            keyPeople.filter { p ->
                partyBelongsToSection(p, PartySection.SHAREHOLDER) &&
                    removedPartySections[p.localId]?.contains(PartySection.SHAREHOLDER) != true
            }
        }
    }
    // Representatives are the parties that are neither UBOs nor shareholders, so a company never
    // lands here.
    val representatives by remember {
        derivedStateOf {
            keyPeople.filter { p ->
                partyBelongsToSection(p, PartySection.REPRESENTATIVE) &&
                    removedPartySections[p.localId]?.contains(PartySection.REPRESENTATIVE) != true
            }
        }
    }
    // Thresholds fall back to 25 and 10 percent and are truncated for display, so 25.9 shows as
    // 25.
    val uboThreshold = (sessionData?.kybUboOwnershipThreshold ?: 25.0).toInt()
    val shareholderThreshold = (sessionData?.kybShareholderOwnershipThreshold ?: 10.0).toInt()

    // Continue needs at least one visible representative. When UBOs are enabled it also needs
    // either a visible UBO or the cannot-identify box checked. For example, with UBOs on, no UBOs
    // and the box unchecked, this is false even when representatives exist.
    val canContinue = !(uboEnabled && !uboCannotIdentify && ubos.isEmpty()) &&
        representatives.isNotEmpty()

    ScreenContainer(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = DiditDimensions.spacingXL),
    ) {
        FeatureStepsHeader(
            currentStep = currentStep,
            totalSteps = totalSteps,
            onClose = onClose,
        )

        Spacer(Modifier.height(DiditDimensions.spacingXL))
        Text(
            text = stringResource(R.string.kyb_key_people_title),
            color = ThemeManager.primary,
            style = DiditTypography.title,
        )
        Spacer(Modifier.height(DiditDimensions.spacingSM))
        Text(
            text = stringResource(R.string.kyb_key_people_description),
            color = ThemeManager.secondary,
            style = DiditTypography.body,
        )

        Spacer(Modifier.height(DiditDimensions.spacingXL))

        // The weighted scroll area takes the space left between the header text and the fixed
        // bottom button.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingLG),
        ) {
            // The UBO section and its cannot-identify toggle show only when the UBO role is
            // enabled.
            if (uboEnabled) {
                SectionBlock(
                    title = stringResource(R.string.kyb_key_people_ubos_title),
                    description = stringResource(R.string.kyb_key_people_ubos_desc, uboThreshold.toString()),
                    people = ubos,
                    allPeople = keyPeople,
                    candidates = existingCandidates(
                        section = PartySection.UBO, sectionItems = ubos,
                        allPeople = keyPeople, removedPartySections = removedPartySections,
                    ),
                    invalidIndex = invalidPartyIndex,
                    onEdit = { party ->
                        val i = indexOfParty(keyPeople, party)
                        if (i >= 0) {
                            // Editing clears any invalid mark, then opens the editor on this
                            // party's position in the full list.
                            invalidPartyIndex = -1
                            openEditEditor(
                                editingIndex = { editingIndex = it },
                                editorSection = { editorSection = it },
                                showEditor = { showEditor = it },
                                index = i, section = PartySection.UBO,
                            )
                        }
                    },
                    onRemove = { party ->
                        handleRemove(
                            keyPeople, removedPartySections,
                            uboEnabled, shareholderEnabled,
                            invalidPartyIndex = { invalidPartyIndex = it },
                            input = party, section = PartySection.UBO,
                        )
                    },
                    onAddExisting = { party ->
                        // A company is a shareholder whatever its role, so it joins the UBOs by
                        // taking the "ubo" role, not as a second entry.
                        val i = indexOfParty(keyPeople, party)
                        if (party.entityType == "company" && i >= 0) keyPeople[i] = party.copy(role = "ubo")
                        else keyPeople.add(clonePartyForSection(party, PartySection.UBO))
                    },
                    addLabel = stringResource(R.string.kyb_key_people_add_ubo),
                    onAdd = {
                        openAddEditor(
                            editingIndex = { editingIndex = it },
                            editorSection = { editorSection = it },
                            showEditor = { showEditor = it },
                            section = PartySection.UBO,
                        )
                    },
                )

                // The whole row toggles the flag, so tapping the label works like tapping the box.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { uboCannotIdentify = !uboCannotIdentify }
                        .padding(vertical = DiditDimensions.spacingXXS),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(
                        checked = uboCannotIdentify,
                        onCheckedChange = { uboCannotIdentify = it },
                        colors = CheckboxDefaults.colors(
                            checkedColor = ThemeManager.button1,
                            uncheckedColor = ThemeManager.surface1,
                            checkmarkColor = Color.White,
                        ),
                    )
                    Spacer(Modifier.width(DiditDimensions.spacingXS))
                    Text(
                        text = stringResource(R.string.kyb_key_people_cannot_identify_ubos),
                        color = ThemeManager.surface1,
                        style = DiditTypography.caption,
                    )
                }

                HorizontalDivider(
                    thickness = 1.dp,
                    color = ThemeManager.surface1.copy(alpha = 0.1f),
                )
            }

            // The shareholder section shows only when that role is enabled. Its description is
            // filled with both the shareholder and the UBO threshold.
            if (shareholderEnabled) {
                SectionBlock(
                    title = stringResource(R.string.kyb_key_people_shareholders_title),
                    description = stringResource(
                        R.string.kyb_key_people_shareholders_desc,
                        shareholderThreshold.toString(), uboThreshold.toString(),
                    ),
                    people = shareholders,
                    allPeople = keyPeople,
                    candidates = existingCandidates(
                        section = PartySection.SHAREHOLDER, sectionItems = shareholders,
                        allPeople = keyPeople, removedPartySections = removedPartySections,
                    ),
                    invalidIndex = invalidPartyIndex,
                    onEdit = { party ->
                        val i = indexOfParty(keyPeople, party)
                        if (i >= 0) {
                            // Same edit path as the UBO section, opened in the shareholder
                            // section.
                            invalidPartyIndex = -1
                            openEditEditor(
                                editingIndex = { editingIndex = it },
                                editorSection = { editorSection = it },
                                showEditor = { showEditor = it },
                                index = i, section = PartySection.SHAREHOLDER,
                            )
                        }
                    },
                    onRemove = { party ->
                        handleRemove(
                            keyPeople, removedPartySections,
                            uboEnabled, shareholderEnabled,
                            invalidPartyIndex = { invalidPartyIndex = it },
                            input = party, section = PartySection.SHAREHOLDER,
                        )
                    },
                    onAddExisting = { party ->
                        keyPeople.add(clonePartyForSection(party, PartySection.SHAREHOLDER))
                    },
                    addLabel = stringResource(R.string.kyb_key_people_add_shareholder),
                    onAdd = {
                        openAddEditor(
                            editingIndex = { editingIndex = it },
                            editorSection = { editorSection = it },
                            showEditor = { showEditor = it },
                            section = PartySection.SHAREHOLDER,
                        )
                    },
                )

                HorizontalDivider(
                    thickness = 1.dp,
                    color = ThemeManager.surface1.copy(alpha = 0.1f),
                )
            }

            // Representatives always show, since continuing requires at least one.
            SectionBlock(
                title = stringResource(R.string.kyb_key_people_representatives_title),
                description = stringResource(R.string.kyb_key_people_representatives_desc),
                people = representatives,
                allPeople = keyPeople,
                candidates = existingCandidates(
                    section = PartySection.REPRESENTATIVE, sectionItems = representatives,
                    allPeople = keyPeople, removedPartySections = removedPartySections,
                ),
                invalidIndex = invalidPartyIndex,
                onEdit = { party ->
                    val i = indexOfParty(keyPeople, party)
                    if (i >= 0) {
                        // Same edit path as the other sections, opened in the representative
                        // section.
                        invalidPartyIndex = -1
                        openEditEditor(
                            editingIndex = { editingIndex = it },
                            editorSection = { editorSection = it },
                            showEditor = { showEditor = it },
                            index = i, section = PartySection.REPRESENTATIVE,
                        )
                    }
                },
                onRemove = { party ->
                    handleRemove(
                        keyPeople, removedPartySections,
                        uboEnabled, shareholderEnabled,
                        invalidPartyIndex = { invalidPartyIndex = it },
                        input = party, section = PartySection.REPRESENTATIVE,
                    )
                },
                onAddExisting = { party ->
                    keyPeople.add(clonePartyForSection(party, PartySection.REPRESENTATIVE))
                },
                addLabel = stringResource(R.string.kyb_key_people_add_representative),
                onAdd = {
                    openAddEditor(
                        editingIndex = { editingIndex = it },
                        editorSection = { editorSection = it },
                        showEditor = { showEditor = it },
                        section = PartySection.REPRESENTATIVE,
                    )
                },
            )

            // Shows whatever error the coordinator holds, which includes the validation message
            // set by the Continue handler.
            errorMessage?.let {
                Text(
                    text = it,
                    color = Color(0xFFE53E3E),
                    style = DiditTypography.smallCaption,
                )
            }

            Spacer(Modifier.height(DiditDimensions.spacingSM))
        }

        ButtonSeparator()
        Spacer(Modifier.height(DiditDimensions.spacingSM))

        // The label switches to the submitting text while the coordinator reports loading.
        val continueText = if (isLoading) {
            stringResource(R.string.kyb_key_people_submitting)
        } else {
            stringResource(R.string.kyb_key_people_continue_button)
        }

        // The button is enabled only when the section rules pass and no submit is in flight.
        PrimaryButton(
            text = continueText,
            enabled = canContinue && !isLoading,
            onClick = {
                coordinator.clearError()
                val firstInvalidIndex = keyPeople.indexOfFirst { party ->
                    validatePartyInput(party, kybRoleSettings) != null
                }
                if (firstInvalidIndex >= 0) {
                    // Validation scans the whole list, including parties hidden from some
                    // sections, and stops at the first failure. That position marks its card, and
                    // only its message is shown.
                    invalidPartyIndex = firstInvalidIndex
                    val firstInvalidMessage = validatePartyInput(keyPeople[firstInvalidIndex], kybRoleSettings)
                    // Only the email message has a localized string. Every other message appears
                    // as the English text that validatePartyInput returns.
                    val msg = if (firstInvalidMessage == "Email is required") {
                        context.getString(R.string.kyb_key_people_email_required)
                    } else {
                        firstInvalidMessage
                    }
                    if (msg != null) {
                        coordinator.setError(msg)
                    } else {
                        coordinator.clearError()
                    }
                    // Submit is skipped while any party is invalid. Otherwise the list is copied
                    // before launching, so the coroutine sends the state at click time even if the
                    // list changes while it runs.
                    return@PrimaryButton
                }
                invalidPartyIndex = -1
                val keySnapshot = keyPeople.toList()
                scope.launch { coordinator.submitKeyPeople(keySnapshot) }
            },
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(DiditDimensions.spacingMD))
        PoweredByView(modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(DiditDimensions.spacingSM))
    }

    // The editor starts from keyPeople[editingIndex] when the index is set and from empty
    // otherwise. Ownership counts as not required when session data is missing.
    if (showEditor) {
        SdkBottomSheet(onDismiss = { showEditor = false }) {
            KeyPersonEditor(
                initial = editingIndex.takeIf { it >= 0 }?.let { keyPeople[it] },
                section = editorSection,
                roleSettings = kybRoleSettings,
                ownershipRequired = sessionData?.kybKeyPeopleOwnershipRequired ?: false,
                onSave = { saved ->
                    if (editingIndex >= 0 && editingIndex < keyPeople.size) {
                        // An index outside the current list falls through to appending the saved
                        // party as new.
                        keyPeople[editingIndex] = saved
                    } else {
                        keyPeople.add(saved)
                    }
                    showEditor = false
                },
                onDismiss = { showEditor = false },
            )
        }
    }
}

// ─── Section block ──────────────────────────────────────────────────────────

@Composable
private fun SectionBlock(
    title: String,
    description: String,
    people: List<KybKeyPersonInput>,
    allPeople: List<KybKeyPersonInput>,
    candidates: List<KybKeyPersonInput>,
    invalidIndex: Int,
    onEdit: (KybKeyPersonInput) -> Unit,
    onRemove: (KybKeyPersonInput) -> Unit,
    onAddExisting: (KybKeyPersonInput) -> Unit,
    addLabel: String,
    onAdd: () -> Unit,
) {
    // Renders one section: heading, the section's cards, chips to reuse parties from other
    // sections, then an add button. people is the filtered view, and allPeople is the full list
    // that invalidIndex refers to.
    Column(verticalArrangement = Arrangement.spacedBy(DiditDimensions.spacingSM)) {
        Text(
            text = title,
            color = ThemeManager.primary,
            style = DiditTypography.headline.copy(fontWeight = FontWeight.SemiBold),
        )
        Text(
            text = description,
            color = ThemeManager.surface1,
            style = DiditTypography.caption,
        )

        // Each card finds its party's position in the full list by localId and compares it with
        // invalidIndex to decide whether it is marked invalid.
        people.forEach { party ->
            val i = allPeople.indexOfFirst { it.localId == party.localId }
            KeyPersonCard(
                person = party,
                onEdit = { onEdit(party) },
                onRemove = { onRemove(party) },
                invalid = i == invalidIndex,
            )
        }

        // The quick-add row appears only when some party outside this section can be reused here.
        if (candidates.isNotEmpty()) {
            Text(
                text = stringResource(R.string.kyb_key_people_quick_add_existing),
                color = ThemeManager.surface1,
                style = DiditTypography.smallCaption,
            )
            DiditFlowRow(
                horizontalSpacing = DiditDimensions.spacingXS,
                verticalSpacing = DiditDimensions.spacingXS,
            ) {
                // Chip labels use the company name for companies and the full name otherwise, or
                // an empty label when that value is missing.
                candidates.forEach { party ->
                    val name = (if (party.entityType == "company") party.companyName else party.fullName).orEmpty()
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(ThemeManager.surface2)
                            .clickable { onAddExisting(party) }
                            .padding(
                                horizontal = DiditDimensions.spacingSM,
                                vertical = DiditDimensions.spacingXS,
                            ),
                    ) {
                        Text(
                            text = "+ $name",
                            color = ThemeManager.button1,
                            style = DiditTypography.caption.copy(fontWeight = FontWeight.Medium),
                        )
                    }
                }
            }
        }

        // The add button is always shown, even when the section already has entries.
        AddEntityPlaceholder(
            label = addLabel,
            onClick = onAdd,
        )
    }
}

/**
 * Full-width button 48dp tall with a thin rounded border and a centered label that starts with a
 * plus sign.
 */
@Composable
private fun AddEntityPlaceholder(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(ThemeManager.radiusPanel))
            .border(
                width = 1.dp,
                color = ThemeManager.surface1.copy(alpha = 0.3f),
                shape = RoundedCornerShape(ThemeManager.radiusPanel),
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = "+ $label",
            color = ThemeManager.button1,
            style = DiditTypography.body.copy(fontWeight = FontWeight.Medium),
        )
    }
}

// ─── Helpers ────────────────────────────────────────────────────────────────

private fun openAddEditor(
    editingIndex: (Int) -> Unit,
    editorSection: (PartySection) -> Unit,
    showEditor: (Boolean) -> Unit,
    section: PartySection,
) {
    // -1 tells the editor sheet and its save handler that a new party is being added.
    editingIndex(-1)
    editorSection(section)
    showEditor(true)
}

private fun openEditEditor(
    editingIndex: (Int) -> Unit,
    editorSection: (PartySection) -> Unit,
    showEditor: (Boolean) -> Unit,
    index: Int,
    section: PartySection,
) {
    // A negative index means the party was not found, so the editor stays closed.
    if (index < 0) return
    editingIndex(index)
    editorSection(section)
    showEditor(true)
}

/**
 * Position of the first entry with the same localId, or -1 when there is none.
 */
private fun indexOfParty(list: List<KybKeyPersonInput>, input: KybKeyPersonInput): Int =
    list.indexOfFirst { it.localId == input.localId }

/**
 * Role sets are compared against the lowercased role.
 */
private val UBO_ROLES = setOf("ubo")
private val SHAREHOLDER_ROLES = setOf("shareholder")

private val PARTY_SECTIONS: List<PartySection> = listOf(
    PartySection.UBO, PartySection.SHAREHOLDER, PartySection.REPRESENTATIVE,
)

/**
 * Representatives default to director, which roleSectionEnabled treats as always enabled.
 */
private val SECTION_DEFAULT_ROLE: Map<PartySection, String> = mapOf(
    PartySection.UBO to "ubo",
    PartySection.SHAREHOLDER to "shareholder",
    PartySection.REPRESENTATIVE to "director",
)

/**
 * The match ignores case. Null and any role other than ubo or shareholder count as enabled, so
 * representative roles are never switched off.
 */
private fun roleSectionEnabled(role: String?, uboEnabled: Boolean, shareholderEnabled: Boolean): Boolean =
    when (role?.lowercase()) {
        "ubo" -> uboEnabled
        "shareholder" -> shareholderEnabled
        else -> true
    }

/**
 * A section counts as enabled when its default role is. This makes the representative section
 * always enabled.
 */
private fun sectionIsEnabled(section: PartySection, uboEnabled: Boolean, shareholderEnabled: Boolean): Boolean =
    roleSectionEnabled(SECTION_DEFAULT_ROLE[section], uboEnabled, shareholderEnabled)

/**
 * Membership depends only on role and entity type. Hidden sections are applied by the callers.
 */
private fun partyBelongsToSection(party: KybKeyPersonInput, section: PartySection): Boolean = when (section) {
    PartySection.UBO -> isUbo(party)
    PartySection.SHAREHOLDER -> isShareholder(party)
    PartySection.REPRESENTATIVE -> isRepresentative(party)
}

private fun isUbo(p: KybKeyPersonInput): Boolean = p.role?.lowercase() in UBO_ROLES
/**
 * Any company counts as a shareholder whatever its role. entityType is compared exactly, so a
 * differently cased value would not match.
 */
private fun isShareholder(p: KybKeyPersonInput): Boolean =
    p.entityType == "company" || p.role?.lowercase() in SHAREHOLDER_ROLES

private fun isRepresentative(p: KybKeyPersonInput): Boolean = !isUbo(p) && !isShareholder(p)

/**
 * Roles are first mapped to canonical values: ubo, protector, settlor, beneficiary and investor
 * become ubo, and unknown values become director. An empty list becomes director. The first
 * enabled role wins, else the first role. Example: investor and shareholder with UBOs off gives
 * shareholder; with both off it gives ubo, which the later role filter drops.
 */
private fun selectPersonRole(rawRoles: List<String>, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    val roles = rawRoles.map { coerceRoleForPerson(it) }
    val orderedRoles = if (roles.isEmpty()) listOf(coerceRoleForPerson(null)) else roles
    return orderedRoles.firstOrNull { roleSectionEnabled(it, uboEnabled, shareholderEnabled) } ?: orderedRoles.first()
}

/**
 * A company gets ubo only when both roles are listed and shareholders are off while UBOs are on.
 * Otherwise a listed shareholder role gives shareholder, and any other list, including an empty
 * one, gives ubo. Roles are matched exactly, without lowercasing.
 */
private fun companyRoleFromRoles(roles: List<String>, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    val hasShareholder = roles.contains("shareholder")
    if (hasShareholder && roles.contains("ubo") && (!shareholderEnabled && uboEnabled)) return "ubo"
    if (hasShareholder) return "shareholder"
    return "ubo"
}

/**
 * Identity key for spotting the same party under different local ids. It joins entity type, name,
 * nationality and registration number with a bar, each trimmed, lowercased and with inner
 * whitespace collapsed. Example: a person named " X  Y " with nationality ES gives person|x y|es|
 * with an empty last part.
 */
private fun partyFingerprint(party: KybKeyPersonInput): String {
    val label = if (party.entityType == "company") party.companyName.orEmpty() else party.fullName.orEmpty()
    return listOf(party.entityType, label, party.nationality.orEmpty(), party.registrationNumber.orEmpty())
        .joinToString(separator = "|") { it.trim().lowercase().replace("\\s+".toRegex(), " ") }
}

// Copy of an existing party placed into another section under a new local id.
private fun clonePartyForSection(party: KybKeyPersonInput, section: PartySection): KybKeyPersonInput =
    party.copy(localId = UUID.randomUUID().toString(), role = SECTION_DEFAULT_ROLE[section])

/**
 * Lists parties that can be quick-added to a section. Each check below excludes one reason a party
 * cannot be reused, and the survivors keep their order in the full list.
 */
private fun existingCandidates(
    section: PartySection,
    sectionItems: List<KybKeyPersonInput>,
    allPeople: List<KybKeyPersonInput>,
    removedPartySections: Map<String, Set<PartySection>>,
): List<KybKeyPersonInput> {
    // Fingerprints of the parties already shown here, so a clone added earlier under a new id is
    // not offered again.
    val assignedFingerprints = sectionItems.map { partyFingerprint(it) }.toSet()
    return allPeople.filter { party ->
        if (removedPartySections[party.localId]?.contains(section) == true) return@filter false
        // Parties that already belong here by role are already listed.
        if (partyBelongsToSection(party, section)) return@filter false
        // Companies are never offered as representatives.
        if (section == PartySection.REPRESENTATIVE && party.entityType == "company") return@filter false
        // A different entry describing the same party is already in this section.
        if (partyFingerprint(party) in assignedFingerprints) return@filter false
        true
    }
}

/**
 * Takes a party out of one section, either by hiding it, by changing its role, or by deleting it.
 * Example: a company with role ubo and both roles on, removed from shareholders, is hidden there
 * and stays a UBO; removed from UBOs, it becomes a shareholder; with shareholders off, it is
 * deleted.
 */
private fun handleRemove(
    keyPeople: MutableList<KybKeyPersonInput>,
    removedPartySections: MutableMap<String, Set<PartySection>>,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
    invalidPartyIndex: (Int) -> Unit,
    input: KybKeyPersonInput,
    section: PartySection,
) {
    // Enabled sections the party still shows in, including the one it is being removed from.
    val remainingSections = PARTY_SECTIONS.filter { s ->
        sectionIsEnabled(s, uboEnabled, shareholderEnabled) &&
            partyBelongsToSection(input, s) &&
            removedPartySections[input.localId]?.contains(s) != true
    }
    // The first other section that would keep the party visible after this removal.
    val fallbackSection = remainingSections.firstOrNull { it != section }
    if (fallbackSection != null) {
        // Leaving the UBO section while still counting as a shareholder, which only a company can,
        // changes the role to shareholder instead of hiding the party. Any earlier hidden marks
        // are cleared.
        if (section == PartySection.UBO) {
            val i = indexOfParty(keyPeople, input)
            if (i >= 0) {
                keyPeople[i] = keyPeople[i].copy(role = "shareholder")
            }
            removedPartySections.remove(input.localId)
            invalidPartyIndex(-1)
        } else {
            // The removed section is added to the party's hidden set, so the party stays in the
            // list and keeps its other sections.
            removedPartySections[input.localId] = (removedPartySections[input.localId] ?: emptySet()) + section
            invalidPartyIndex(-1)
        }
        return
    }
    // No other section is left, so every entry with this localId is deleted and its hidden marks
    // are dropped.
    keyPeople.removeAll { it.localId == input.localId }
    removedPartySections.remove(input.localId)
    // The invalid mark is cleared on every path because a deletion can shift positions.
    invalidPartyIndex(-1)
}

private val EMAIL_REGEX = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+\$")

/**
 * Checks run in a fixed order and return the first failing message, or null when all pass. That
 * order decides which message the user sees when several fields are wrong.
 */
private fun validatePartyInput(person: KybKeyPersonInput, roleSettings: List<KybRoleSettingRaw>?): String? {
    if (person.entityType == "company") {
        if (person.companyName.isNullOrBlank()) return "Name is required"
    } else {
        if (person.fullName.isNullOrBlank()) return "Name is required"
    }

    // The email is trimmed first, so an email of only spaces counts as missing.
    val email = person.email?.trim().orEmpty()
    val requiresEmail = partyRequiresEmail(person.role, person.skipVerification, roleSettings)
    // Whether email is required depends on the role, the skip flag and the role settings.
    if (requiresEmail && email.isBlank()) return "Email is required"
    // An optional email is still format-checked when present.
    if (email.isNotBlank() && !EMAIL_REGEX.matches(email)) return "Invalid email"

    // Only persons need a role; companies pass without one.
    if (person.entityType != "company" && (person.role.isNullOrBlank())) return "Role is required"
    // A missing ownership value fails here, so zero has to be entered explicitly.
    if (person.ownershipPercent == null) return "Ownership is required"
    if ((person.ownershipPercent ?: 0.0).let { it < 0.0 || it > 100.0 }) return "Ownership must be 0-100"

    val nationality = person.nationality?.trim().orEmpty()
    // Nationality is trimmed, so blank text fails.
    if (nationality.isBlank()) return "Nationality is required"

    return null
}

// ─── Prefill ────────────────────────────────────────────────────────────────

private fun coerceRoleForPerson(role: String?): String = when (role?.lowercase()) {
    "ubo", "protector", "settlor", "beneficiary", "investor" -> "ubo"
    "director" -> "director"
    "secretary" -> "secretary"
    "authorized_signatory" -> "authorized_signatory"
    "shareholder" -> "shareholder"
    else -> "director"
}

/**
 * Company name wins over full name, and full name wins over the joined first and last names.
 * Example: no company name, an empty full name, first name X and no last name gives X.
 */
private fun nameFromPrefill(party: KybPrefilledParty): String {
    var n = listOfNotNull(party.firstName, party.lastName)
        .joinToString(" ")
        .trim()
    if (!party.companyName.isNullOrEmpty()) n = party.companyName.orEmpty().trim()
    else if (party.fullName.isNotEmpty()) n = party.fullName.trim()
    return n
}

/**
 * Uses the maximum shares text when present, else the minimum, else 0. The percent and
 * greater-than signs are stripped before parsing.
 */
private fun ownershipFromPrefill(party: KybPrefilledParty): Int {
    val raw = party.ownershipMaxShares ?: party.ownershipMinShares ?: return 0
    val cleaned = raw.trim()
        .replace("%", "")
        .replace(">", "")
        .toDoubleOrNull()
    // round rounds ties to even, so 12.5 gives 12. Text that does not parse, such as 25-50, and
    // values outside 0 to 100 both give 0.
    if (cleaned != null && cleaned in 0.0..100.0) return round(cleaned).toInt()
    return 0
}

private fun roleFromPrefill(party: KybPrefilledParty, uboEnabled: Boolean, shareholderEnabled: Boolean): String {
    // The roles list is preferred, and the single role is used only when that list is empty.
    val rawRoles = if (party.roles.isEmpty()) listOfNotNull(party.role) else party.roles
    return selectPersonRole(rawRoles, uboEnabled, shareholderEnabled)
}

/**
 * Null or blank falls back to the given value, or to an empty string when that is null too.
 */
private fun String?.nationalityOr(fallback: String?): String =
    if (isNullOrBlank()) fallback.orEmpty() else this

/**
 * Maps each prefilled party to an input, keeping the input order. Companies take their role from
 * the roles list alone, and persons take it from the roles list or the single role.
 */
private fun prefillFromPrefilledParties(
    parties: List<KybPrefilledParty>,
    companyCountry: String?,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> {
    if (parties.isEmpty()) return emptyList()
    // Ownership passes through the integer parser, so fractional percentages arrive rounded.
    return parties.map { party ->
        val ownershipPercent = ownershipFromPrefill(party).toDouble()
        // Only the exact value company makes a company entry; every other entity type becomes a
        // person.
        if (party.entityType == "company") {
            KybKeyPersonInput(
                entityType = "company",
                role = companyRoleFromRoles(party.roles, uboEnabled, shareholderEnabled),
                companyName = nameFromPrefill(party),
                registrationNumber = party.registrationNumber.orEmpty(),
                email = party.email.orEmpty(),
                ownershipPercent = ownershipPercent,
                nationality = party.nationality.nationalityOr(companyCountry),
                skipVerification = false,
            )
        } else {
            KybKeyPersonInput(
                entityType = "person",
                fullName = nameFromPrefill(party),
                role = roleFromPrefill(party, uboEnabled, shareholderEnabled),
                position = party.position.orEmpty(),
                email = party.email.orEmpty(),
                ownershipPercent = ownershipPercent,
                nationality = party.nationality.nationalityOr(companyCountry),
                skipVerification = false,
            )
        }
    }
}

/**
 * Null or NaN gives 0. Values up to 1.0 are scaled by 100, then the result is rounded and clamped.
 * For example, 0.3 gives 30, 40.6 gives 41 and 150 gives 100.
 */
private fun ownershipFromBO(bo: KybBeneficialOwner): Int {
    val pct = bo.effectiveOwnershipPercent ?: return 0
    if (pct.isNaN()) return 0
    // Values up to 1.0 are fractions and are scaled to percent.
    val adjusted = if (pct <= 1.0) pct * 100.0 else pct
    return round(adjusted).toInt().coerceIn(0, 100)
}

/**
 * A non-blank name wins. Otherwise the non-blank first and last names are joined, which gives an
 * empty string when both are missing.
 */
private fun fullNameForBO(owner: KybBeneficialOwner): String {
    if (owner.name.isNotBlank()) return owner.name.trim()

    val combined = listOfNotNull(owner.firstName, owner.lastName)
        .filter { it.trim().isNotEmpty() }
        .joinToString(" ")
    return combined.trim()
}

/**
 * Builds inputs from the check response, with active officers first and then active beneficial
 * owners. A party listed in both groups therefore appears twice.
 */
private fun prefillFromKybCheck(
    check: KybCheckResponse,
    companyCountry: String?,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> {
    val result = mutableListOf<KybKeyPersonInput>()
    // Officers become persons with zero ownership and a canonical role. A blank name becomes null,
    // which validation later reports as missing.
    check.officers.filter { it.isActive }.forEach { officer ->
        result += KybKeyPersonInput(
            entityType = "person",
            fullName = officer.name.trim().takeIf { it.isNotBlank() },
            role = coerceRoleForPerson(officer.role),
            position = officer.designation,
            ownershipPercent = 0.0,
            nationality = officer.nationality.nationalityOr(companyCountry),
            skipVerification = false,
        )
    }
    // Owners use the owner percentage and the company country as nationality. Companies get an
    // empty registration number.
    check.beneficialOwners.filter { it.isActive }.forEach { owner ->
        val isCompany = owner.entityType == "company"
        val pct = ownershipFromBO(owner).toDouble()
        val fullName = fullNameForBO(owner)
        if (isCompany) {
            result += KybKeyPersonInput(
                entityType = "company",
                role = companyRoleFromRoles(owner.roles, uboEnabled, shareholderEnabled),
                companyName = fullName.ifBlank { owner.name },
                registrationNumber = "",
                email = owner.email.orEmpty(),
                ownershipPercent = pct,
                nationality = companyCountry.orEmpty(),
                skipVerification = false,
            )
        } else {
            // A person owner with no roles is treated as a UBO before the role is chosen.
            val rawRoles = owner.roles.ifEmpty { listOf("ubo") }
            result += KybKeyPersonInput(
                entityType = "person",
                fullName = fullName,
                role = selectPersonRole(rawRoles, uboEnabled, shareholderEnabled),
                email = owner.email.orEmpty(),
                ownershipPercent = pct,
                nationality = companyCountry.orEmpty(),
                skipVerification = false,
            )
        }
    }
    return result
}

/**
 * Drops or converts parties whose section is disabled, keeping the order. Example: with UBOs off
 * and shareholders on, a person UBO is dropped, a company UBO becomes a shareholder, and a
 * director is kept.
 */
private fun filterPartiesForEnabledRoles(
    parties: List<KybKeyPersonInput>,
    uboEnabled: Boolean,
    shareholderEnabled: Boolean,
): List<KybKeyPersonInput> {
    val filtered = mutableListOf<KybKeyPersonInput>()
    parties.forEach { party ->
        when {
            // The UBO check runs first, so a company with role ubo is handled here and not by the
            // shareholder branch.
            isUbo(party) -> {
                if (uboEnabled) {
                    filtered += party
                } else if (party.entityType == "company" && shareholderEnabled) {
                    filtered += party.copy(role = "shareholder")
                }
            }
            // Covers shareholder roles and companies with any other role; these are kept only when
            // shareholders are enabled.
            isShareholder(party) -> {
                if (shareholderEnabled) filtered += party
            }
            else -> filtered += party
        }
    }
    return filtered
}
