// Stand-in for the wallet-connection kit's screens (com.valtatix.appkit.ui), which are on no
// registry: a plain bottom sheet listing the stand-in wallet (see stubs/appkit's AppKit.kt).
package com.valtatix.appkit.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import com.google.accompanist.navigation.material.bottomSheet
import com.valtatix.appkit.client.AppKit

private const val CONNECT_ROUTE = "appkit_connect"

/** Shows the kit's connect sheet; a graph without [appKitGraph] is reported to [onError]. */
fun NavController.openAppKit(onError: (Throwable) -> Unit) {
    try {
        navigate(CONNECT_ROUTE)
    } catch (e: IllegalArgumentException) {
        onError(e)
    }
}

/** The kit's connect sheet: choosing the wallet closes it and approves a session. */
fun NavGraphBuilder.appKitGraph(navController: NavController) {
    bottomSheet(CONNECT_ROUTE) {
        Column(Modifier.fillMaxWidth().padding(24.dp)) {
            Text("Connect a wallet", fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(
                "Stand-in Wallet",
                modifier = Modifier.fillMaxWidth().clickable {
                    navController.popBackStack()
                    AppKit.approveSession()
                }.padding(vertical = 16.dp),
                fontSize = 15.sp,
            )
        }
    }
}
