/*
 * Stand-in for the phone's network service discovery (NSD) service, which Robolectric, the app's
 * host here, does not provide: its own NsdManager shadow never reports a service as found or
 * resolved. This Robolectric shadow of android.net.nsd.NsdManager keeps the services registered in
 * this process and answers the app's listeners as the service does, on the main thread. Listed in
 * src/test/resources/robolectric.properties, so the tests and the README's start both use it.
 */
package stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.net.InetAddress

@Implements(NsdManager::class)
class ShadowNsdManager {

    companion object {
        private val services = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discoveries = LinkedHashMap<NsdManager.DiscoveryListener, String>()
        private val resolving = HashSet<NsdManager.ResolveListener>()

        /** Forgets every registration, discovery and resolve; Robolectric keeps them between tests. */
        @JvmStatic
        fun reset() = synchronized(this) {
            services.clear()
            discoveries.clear()
            resolving.clear()
        }

        private fun later(callback: () -> Unit) = Handler(Looper.getMainLooper()).post(callback)

        private fun sameType(a: String?, b: String?) = a?.trimEnd('.') == b?.trimEnd('.')

        private fun found(service: NsdServiceInfo) = NsdServiceInfo().apply {
            serviceName = service.serviceName
            serviceType = service.serviceType
        }
    }

    @Implementation
    fun registerService(serviceInfo: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) {
        val watchers = synchronized(ShadowNsdManager) {
            require(listener !in services) { "listener already in use" }
            services[listener] = serviceInfo
            discoveries.filterValues { sameType(it, serviceInfo.serviceType) }.keys.toList()
        }
        later { listener.onServiceRegistered(serviceInfo) }
        watchers.forEach { later { it.onServiceFound(found(serviceInfo)) } }
    }

    @Implementation
    fun unregisterService(listener: NsdManager.RegistrationListener) {
        val (serviceInfo, watchers) = synchronized(ShadowNsdManager) {
            val removed = requireNotNull(services.remove(listener)) { "listener not registered" }
            removed to discoveries.filterValues { sameType(it, removed.serviceType) }.keys.toList()
        }
        later { listener.onServiceUnregistered(serviceInfo) }
        watchers.forEach { later { it.onServiceLost(found(serviceInfo)) } }
    }

    @Implementation
    fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) {
        val present = synchronized(ShadowNsdManager) {
            require(listener !in discoveries) { "listener already in use" }
            discoveries[listener] = serviceType
            services.values.filter { sameType(it.serviceType, serviceType) }
        }
        later { listener.onDiscoveryStarted(serviceType) }
        present.forEach { later { listener.onServiceFound(found(it)) } }
    }

    @Implementation
    fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        val serviceType = synchronized(ShadowNsdManager) {
            requireNotNull(discoveries.remove(listener)) { "listener not registered" }
        }
        later { listener.onDiscoveryStopped(serviceType) }
    }

    /** Resolves a registered service to this machine's loopback address and its registered port. */
    @Implementation
    fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val registered = synchronized(ShadowNsdManager) {
            require(resolving.add(listener)) { "listener already in use" }
            services.values.firstOrNull { it.serviceName == serviceInfo.serviceName && sameType(it.serviceType, serviceInfo.serviceType) }
        }
        later {
            synchronized(ShadowNsdManager) { resolving.remove(listener) }
            if (registered == null) {
                listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
            } else {
                listener.onServiceResolved(NsdServiceInfo().apply {
                    serviceName = registered.serviceName
                    serviceType = registered.serviceType
                    port = registered.port
                    host = InetAddress.getLoopbackAddress()
                })
            }
        }
    }
}
