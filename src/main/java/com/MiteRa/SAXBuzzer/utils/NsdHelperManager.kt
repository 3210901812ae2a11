/*
 * Advertises the game on the local network through Android NSD (DNS-SD), using SERVICE_TYPE, the
 * given name and the local port. isListening blocks a second registration while one is pending or
 * active, and the listener callbacks update it as registration succeeds, fails or is undone.
 * pauseService unregisters but keeps the manager and listener, so resumeService can register
 * again. tearDownManager pauses and then drops both.
 */
package com.MiteRa.SAXBuzzer.utils

import android.app.Activity
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

class NsdHelperManager(private val activity: Activity?, private val mLocalPort: Int, private val gameName: String?) {

    private var nsdManager: NsdManager? = null
    private var registrationListener: NsdManager.RegistrationListener? = null
    private val isListening = AtomicBoolean(false)

    fun registerService() {
        // The flag is set before the asynchronous result arrives, so a second call made while
        // registration is pending returns here.
        if (!isListening.compareAndSet(false, true)) return // Prevent duplicate registrations

        // A new listener is created for each registration, because NsdManager does not accept a
        // listener that is still in use.
        registrationListener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "Service enregistré : ${serviceInfo.serviceName}")
                isListening.set(true)
            }

            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Échec de l'enregistrement : $errorCode")
                isListening.set(false)
            }

            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) {
                Log.d(TAG, "Service désenregistré")
                isListening.set(false)
            }

            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.e(TAG, "Échec du désenregistrement : $errorCode")
                // A failed unregistration leaves the service advertised, so the flag stays set.
                isListening.set(true)
            }
        }

        val serviceInfo = NsdServiceInfo().apply {
            serviceName = gameName
            serviceType = SERVICE_TYPE
            port = mLocalPort
        }

        // Gives null when the activity is null or the service is not an NsdManager, and then
        // nothing is registered.
        nsdManager = activity?.getSystemService(Context.NSD_SERVICE) as? NsdManager
        nsdManager?.let {
            try {
                it.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, registrationListener!!)
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de l'enregistrement du service", e)
                isListening.set(false) // Ensure state consistency
            }
        }
    }

    fun pauseService() {
        registrationListener?.let {
            try {
                nsdManager?.unregisterService(it)
                // The flag is cleared now rather than in onServiceUnregistered, so resumeService
                // can register again right away.
                isListening.set(false)
                Log.d(TAG, "Service mis en pause")
            } catch (e: Exception) {
                Log.e(TAG, "Erreur lors de la mise en pause du service", e)
            }
        }
    }

    fun resumeService() {
        if (!isListening.get()) {
            registerService()
        }
    }

    fun tearDownManager() {
        pauseService()
        // Once this is cleared, the next registerService looks up the system service again.
        nsdManager = null
        registrationListener = null
    }

    companion object {
        private const val TAG = "NsdHelperManager"
        const val SERVICE_TYPE = "_quiz._tcp."
    }
}
