package me.didit.sdk.models.session

import androidx.compose.ui.graphics.Color
import me.didit.sdk.ui.theme.toColorOrNull

/** The colours of a customization; null where it carries none or an unreadable value. */
data class WhiteLabelConfig(
    val backgroundColor: Color? = null,
    val textColor: Color? = null,
    val secondaryTextColor: Color? = null,
    val primaryColor: Color? = null,
    val primaryTextColor: Color? = null,
    val secondaryColor: Color? = null,
    val secondaryButtonTextColor: Color? = null,
    val borderColor: Color? = null,
    val errorColor: Color? = null,
) {
    companion object {
        fun from(raw: WhiteLabelCustomizationRaw): WhiteLabelConfig = WhiteLabelConfig(
            backgroundColor = raw.backgroundColor?.toColorOrNull(),
            textColor = raw.textColor?.toColorOrNull(),
            secondaryTextColor = raw.secondaryTextColor?.toColorOrNull(),
            primaryColor = raw.primaryColor?.toColorOrNull(),
            primaryTextColor = raw.primaryTextColor?.toColorOrNull(),
            secondaryColor = raw.secondaryColor?.toColorOrNull(),
            secondaryButtonTextColor = raw.secondaryButtonTextColor?.toColorOrNull(),
            borderColor = raw.borderColor?.toColorOrNull(),
            errorColor = raw.errorColor?.toColorOrNull(),
        )
    }
}
