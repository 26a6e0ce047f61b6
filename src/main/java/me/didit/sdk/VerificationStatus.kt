/*
 * Maps status strings to three states with boolean checks; parsing ignores case.
 */
package me.didit.sdk

enum class VerificationStatus(val rawValue: String) {
    APPROVED("Approved"),
    PENDING("Pending"),
    DECLINED("Declined");

    val isApproved: Boolean get() = this == APPROVED
    val isPending: Boolean get() = this == PENDING
    val isDeclined: Boolean get() = this == DECLINED

    companion object {
        /**
         * Unknown strings, such as "expired", fall back to PENDING rather than throwing.
         */
        fun fromRawValue(value: String): VerificationStatus =
            entries.firstOrNull { it.rawValue.equals(value, ignoreCase = true) } ?: PENDING
    }
}
