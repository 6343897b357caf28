/*
 * Network helpers: one asks the ConnectivityManager whether an active network is connected or
 * connecting, and the other walks every interface address looking for a local IPv4 one.
 */
@file:JvmName("NetworkUtils")

package app.util

import android.content.Context
import android.net.ConnectivityManager
import java.io.IOException
import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Collections

fun Context.isNetworkConnected(): Boolean {
    val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
    val networkInfo = connectivityManager?.activeNetworkInfo
    // A missing service or no active network both give false.
    return networkInfo != null && networkInfo.isConnectedOrConnecting
}

/** Returns the first non-loopback IPv4 address, or null if there is none. */
fun getLocalIpAddress(): InetAddress? {
    try {
        for (intf in Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (addr in Collections.list(intf.inetAddresses)) {
                // A host address without a colon is taken as IPv4, since IPv6 text forms always
                // contain colons.
                if (!addr.isLoopbackAddress && addr.hostAddress?.let { it.indexOf(':') < 0 } == true) {
                    return addr
                }
            }
        }
    } catch (ignored: IOException) {
    }
    return null
}
