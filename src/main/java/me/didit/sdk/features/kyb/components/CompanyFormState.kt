package me.didit.sdk.features.kyb.components

/**
 * The values of [CompanyFormFields]. [countryCode] and [phoneCountryAlpha2Code] are alpha-2,
 * [region] a US state code, [incorporationDate] yyyy-MM-dd and [phoneCountryCallingCode] has no "+".
 */
data class CompanyFormState(
    val companyName: String = "",
    val alternativeNames: String = "",
    val registrationNumber: String = "",
    val taxNumber: String = "",
    val countryCode: String = "",
    val region: String = "",
    val companyType: String = "",
    val incorporationDate: String = "",
    val legalEntityIdentifier: String = "",
    val locationOfRegistration: String = "",
    val legalAddress: String = "",
    val natureOfBusiness: String = "",
    val registeredCapitalAmount: String = "",
    val registeredCapitalCurrency: String = "",
    val website: String = "",
    val email: String = "",
    val phoneCountryAlpha2Code: String = "",
    val phoneCountryCallingCode: String = "",
    val phoneNationalNumber: String = "",
    val controlScheme: String = "",
)
