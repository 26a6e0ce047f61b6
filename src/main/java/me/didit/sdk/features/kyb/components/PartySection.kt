package me.didit.sdk.features.kyb.components

/** The sections of the key-people screen a party can be listed in. */
enum class PartySection { UBO, SHAREHOLDER, REPRESENTATIVE }
