/*
 * Builds canned offline data for the flow. The context's chain and address are chosen by
 * substrings of the token, and its method list by whether the token contains "single". `initiate`
 * returns one fixed pending proof.
 */
package me.didit.sdk.walletownership

internal object WalletOwnershipMock {
    fun context(token: String): WalletOwnershipContext {
        val singleMethod = token.contains("single")
        // Checks run in order, so a token containing both "btc" and "sol" gives BTC; a token
        // matching none gives ETH.
        val (chain, address) = when {
            token.contains("btc") -> "BTC" to "bc1qcvj3533c05rsq82lek6r6hdwrq4p6yw3lh9a2q"
            token.contains("tron") -> "TRON" to "TAk1BenBXBWCe4W17J32aTV5YjqpfF3m1G"
            token.contains("sol") -> "SOL" to "obAzdyr7fmjGo6MVZqW397RHmjGserca4J3UNRvL1Ew"
            else -> "ETH" to "0x08DfD325539E9D2f112e8e4e67528d0E5A6e164F"
        }
        // "single" yields a one-element list; otherwise all four methods are offered.
        val methods = if (singleMethod) {
            listOf("MESSAGE_SIGNING")
        } else {
            listOf("MESSAGE_SIGNING", "SATOSHI_TEST", "SCREENSHOT", "SELF_DECLARATION")
        }
        // Arguments are positional, so their order must follow the `WalletOwnershipContext`
        // constructor.
        return WalletOwnershipContext(
            "Acme Staging Test CASP",
            chain,
            address,
            methods,
            null,
            emptyList(),
            "2099-01-01T00:00:00Z",
            null,
            null,
        )
    }

    /**
     * The same proof id and pending status come back on every call, whatever the method.
     */
    fun initiate(): WalletProofInitiateResponse = WalletProofInitiateResponse(
        "mock-proof",
        "Acme wallet ownership verification\nWallet: 0x08DfD325539E9D2f112e8e4e67528d0E5A6e164F\nNonce: 8f3a92c1",
        "bc1qdepositmockaddress000000000000000000",
        "0.00002153 BTC",
        "2099-01-01T00:00:00Z",
        "PENDING",
    )
}
