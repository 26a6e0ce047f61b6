// Stand-in for the wallet-connection kit's relay connection types (com.valtatix.android.relay),
// which are on no registry. There is no relay here; the value is only passed along.
package com.valtatix.android.relay

enum class ConnectionType { AUTOMATIC }
