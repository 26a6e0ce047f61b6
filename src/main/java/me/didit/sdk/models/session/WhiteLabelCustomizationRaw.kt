package me.didit.sdk.models.session

import com.google.gson.annotations.SerializedName

/** Colour customization of a session or widget, as the server sends it (hex strings). */
data class WhiteLabelCustomizationRaw(
    @SerializedName("background_color") val backgroundColor: String? = null,
    @SerializedName("text_color") val textColor: String? = null,
    @SerializedName("secondary_text_color") val secondaryTextColor: String? = null,
    @SerializedName("primary_color") val primaryColor: String? = null,
    @SerializedName("primary_text_color") val primaryTextColor: String? = null,
    @SerializedName("secondary_color") val secondaryColor: String? = null,
    @SerializedName("secondary_button_text_color") val secondaryButtonTextColor: String? = null,
    @SerializedName("border_color") val borderColor: String? = null,
    @SerializedName("error_color") val errorColor: String? = null,
)
