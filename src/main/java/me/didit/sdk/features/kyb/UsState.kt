package me.didit.sdk.features.kyb

import java.util.Locale
import me.didit.sdk.models.Country

/** A US state (or the District of Columbia), for registries kept per state. */
data class UsState(val code: String, val name: String) {
    companion object {
        val all: List<UsState> = (
            "AL Alabama|AK Alaska|AZ Arizona|AR Arkansas|CA California|CO Colorado|CT Connecticut|" +
                "DE Delaware|DC District of Columbia|FL Florida|GA Georgia|HI Hawaii|ID Idaho|IL Illinois|" +
                "IN Indiana|IA Iowa|KS Kansas|KY Kentucky|LA Louisiana|ME Maine|MD Maryland|MA Massachusetts|" +
                "MI Michigan|MN Minnesota|MS Mississippi|MO Missouri|MT Montana|NE Nebraska|NV Nevada|" +
                "NH New Hampshire|NJ New Jersey|NM New Mexico|NY New York|NC North Carolina|ND North Dakota|" +
                "OH Ohio|OK Oklahoma|OR Oregon|PA Pennsylvania|RI Rhode Island|SC South Carolina|" +
                "SD South Dakota|TN Tennessee|TX Texas|UT Utah|VT Vermont|VA Virginia|WA Washington|" +
                "WV West Virginia|WI Wisconsin|WY Wyoming"
            ).split('|').map { UsState(it.substring(0, 2), it.substring(3)) }

        fun fromCode(code: String): UsState? = all.firstOrNull { it.code.equals(code, ignoreCase = true) }
    }
}

/** [alpha2] is the United States. */
fun isUSCountry(alpha2: String): Boolean = alpha2.equals("US", ignoreCase = true)

/**
 * A registry country code ("ES", "ESP", "US-CA") as (upper-case alpha-2, US state or ""); a blank
 * or unknown code gives ("", "").
 */
fun splitSearchCountryCode(code: String?): Pair<String, String> {
    if (code.isNullOrBlank()) return "" to ""
    val country = code.substringBefore('-').trim()
    val alpha2 = Country.fromAny(country)?.alpha2Code?.uppercase(Locale.ROOT) ?: return "" to ""
    val state = if (isUSCountry(alpha2)) code.substringAfter('-', "").trim().uppercase(Locale.ROOT) else ""
    return alpha2 to state
}

/** The registry country code of [alpha2] and, for the US, [usState]: "ES", "US-CA". */
fun buildSearchCountryCode(alpha2: String, usState: String): String {
    val country = alpha2.uppercase(Locale.ROOT)
    return if (isUSCountry(country) && usState.isNotBlank()) "$country-${usState.uppercase(Locale.ROOT)}" else country
}
