/*
 * Drives the player side of network service discovery: searchServices stops any earlier search,
 * starts DNS-SD discovery for SERVICE_TYPE and starts a 15-second timer that ends the search
 * through tearDownPlayer. Services of that type that are found or lost are added to or removed
 * from the attached activity, which is told the listening state after every such event.
 * accessService resolves one chosen service at a time, storing its address and port and passing
 * its name to the activity's loadGame. The public calls and the listeners share the isListening
 * and isResolving flags, and clearActivity detaches the activity so that later callbacks update no
 * view.
 */
package com.MiteRa.SAXBuzzer.utils

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.CountDownTimer
import android.util.Log
import com.MiteRa.SAXBuzzer.view.PlayerJoinServer
import java.io.Serializable
import java.net.InetAddress

class NsdHelperPlayer(private var activity: PlayerJoinServer?) : Serializable {

    var address: InetAddress? = null; private set
    var port: Int = 0; private set
    var isListening: Boolean = false; private set
    private var nsdManager: NsdManager? = null
    private var mService: NsdServiceInfo? = null
    private var isResolving: Boolean = false

    /**
     * Caps each search at 15 seconds; ticks do nothing, and finishing tears discovery down.
     */
    private val refreshTimer: CountDownTimer = object : CountDownTimer(15000, 1000) {
        override fun onTick(millisUntilFinished: Long) {}
        override fun onFinish() = tearDownPlayer()
    }

    private val discoveryListener = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(TAG, "Discovery failed: Error code:$errorCode")
            nsdManager?.stopServiceDiscovery(this)
        }

        override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
            Log.e(TAG, "Discovery failed: Error code:$errorCode")
            nsdManager?.stopServiceDiscovery(this)
        }

        override fun onDiscoveryStarted(regType: String) {
            Log.d(TAG, "Service discovery started")
        }

        override fun onServiceFound(service: NsdServiceInfo) {
            Log.d(TAG, "Service discovery success$service")
            Log.e(TAG, "Service Found Type : " + service.serviceType)

            // Only an exact match on the type string is offered for joining, yet every found
            // service still triggers the view refresh below.
            if (service.serviceType == SERVICE_TYPE) {
                activity?.addGameToJoin(service, 1)
            }

            activity?.updateRefreshViews(isListening)
        }

        override fun onServiceLost(service: NsdServiceInfo) {
            Log.e(TAG, "service lost: $service")

            if (service.serviceType == SERVICE_TYPE) {
                activity?.removeGameToJoin(service.serviceName, 1)
            }

            activity?.updateRefreshViews(isListening)
        }

        override fun onDiscoveryStopped(serviceType: String) {
            Log.i(TAG, "Discovery stopped: $serviceType")
        }
    }

    private val resolveListener = object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.e(TAG, "Resolve failed: $errorCode")
            // Clearing the flag lets accessService accept a new request after a failure.
            isResolving = false
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) { // Called when the resolve succeeds.
            Log.e(TAG, "Resolve Succeeded. $serviceInfo")

            mService = serviceInfo
            port = serviceInfo.port
            address = serviceInfo.host

            activity?.loadGame(serviceInfo.serviceName)

            Log.d(TAG, "port : $port IP : ${address?.hostAddress}")
            isResolving = false
        }
    }

    fun searchServices() {
        // Tearing down first ends any earlier search and resets the timer, so discoveryListener is
        // not registered twice when the player refreshes repeatedly.
        tearDownPlayer()
        isListening = true
        activity?.updateRefreshViews(isListening)
        refreshTimer.start()
        // The activity must be attached here, because casting a null result to the non-null
        // NsdManager throws.
        val nsdManager = activity?.getSystemService(Context.NSD_SERVICE) as NsdManager
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
        this.nsdManager = nsdManager
    }

    fun accessService(service: NsdServiceInfo) {
        // Only one resolve runs at a time; a call made while one is pending is not queued, and the
        // player sees a message instead.
        if (!isResolving) {
            isResolving = true
            nsdManager?.resolveService(service, resolveListener)
        } else {
            Log.w(TAG, "Service resolution already in progress. Please try again later.")
            activity?.showResolutionInProgressMessage()
        }
    }

    fun isResolutionInProgress(): Boolean = isResolving

    fun clearActivity() {
        activity = null
    }

    fun tearDownPlayer() {
        refreshTimer.cancel()
        // Discovery is stopped only if a search was started, and an IllegalArgumentException (for
        // example, when the listener is not registered) is logged rather than thrown.
        if (isListening) {
            try {
                nsdManager?.stopServiceDiscovery(discoveryListener)
            } catch (e: IllegalArgumentException) {
                Log.w(TAG, "Error stopping service discovery", e)
            }
        }
        isListening = false
        isResolving = false
        activity?.updateRefreshViews(isListening)
    }

    companion object {
        const val TAG = "SYNC_BUZZER"
        const val SERVICE_TYPE = "_quiz._tcp."
    }
}
