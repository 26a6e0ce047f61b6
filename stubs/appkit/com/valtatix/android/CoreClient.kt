// Stand-in for the wallet-connection kit's core client (com.valtatix.android.CoreClient), which is
// on no registry. No relay exists here: it only keeps what the host configured.
package com.valtatix.android

import android.app.Application
import com.valtatix.android.relay.ConnectionType

object CoreClient {
    internal var metaData: Core.Model.AppMetaData? = null
        private set

    /** Keeps the host's project and metadata; an empty project id is reported to [onError]. */
    fun initialize(
        application: Application,
        projectId: String,
        metaData: Core.Model.AppMetaData,
        connectionType: ConnectionType,
        onError: (Core.Model.Error) -> Unit,
    ) {
        if (projectId.isBlank()) {
            onError(Core.Model.Error(IllegalArgumentException("projectId is empty")))
            return
        }
        this.metaData = metaData
    }
}
