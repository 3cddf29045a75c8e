/*
 * Drives an optional matrix SDK, loaded once by reflection, and sends pixel frames to it. Every
 * public call is moved onto the main thread by onMain, so the fields below are only read and
 * written there. When isSupported or show is called before a connection exists, the caller is
 * queued: support callbacks go into a list and at most one frame is kept. connect() then calls
 * init with a proxy callback and waits for onServiceConnected, which registers the app and flushes
 * the queue, or for a timeout. Disconnecting, failing or losing the service bumps generation,
 * calls unInit and completes the queued callers with applied=false.
 */
package engineering.eter.mot3r.glyph

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal class GlyphMatrixBridge(context: Context) {
    /**
     * This is the context that load passes to the SDK's getInstance.
     */
    private val appContext = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    /**
     * Callers of isSupported waiting on a connection; completeSupportChecks invokes each one once
     * and then drops it.
     */
    private val supportChecks = ArrayList<(Boolean) -> Unit>()
    /**
     * Loading is tried at most once, so a failed load leaves sdk null and later calls report
     * unsupported without retrying.
     */
    private var sdkChecked = false
    private var sdk: ReflectedSdk? = null
    private var connecting = false
    private var connected = false
    private var callbackProxy: Any? = null
    /**
     * Only one frame waits; a newer show completes the older one with applied=false before
     * replacing it.
     */
    private var pending: PendingFrame? = null

    // Bumped on every connection change so stale service callbacks and timeouts are ignored.
    private var generation = 0

    fun isSupported(done: (Boolean) -> Unit) {
        onMain {
            val available = supportedSdk()
            if (available == null) {
                done(false)
                return@onMain
            }
            if (connected) {
                done(true)
                return@onMain
            }
            // Repeated calls made while connecting all queue here and share one attempt, because
            // connect returns early when connecting is already true.
            supportChecks += done
            connect(available)
        }
    }

    fun show(pixels: IntArray, done: (GlyphOperationResult) -> Unit) {
        onMain {
            val available = supportedSdk()
            if (available == null) {
                done(GlyphOperationResult(supported = false, applied = false))
                return@onMain
            }
            if (connected) {
                done(GlyphOperationResult(supported = true, applied = available.show(pixels)))
                return@onMain
            }
            pending?.complete(GlyphOperationResult(supported = true, applied = false))
            // The copy keeps later changes to the caller's array out of the frame sent on connect.
            pending = PendingFrame(pixels.copyOf(), done)
            connect(available)
        }
    }

    fun clear(done: ((GlyphOperationResult) -> Unit)? = null) {
        onMain {
            val available = supportedSdk()
            // The queued frame is completed first, so it can never be shown after a clear; this
            // does not stop a connection already in progress.
            pending?.complete(GlyphOperationResult(supported = available != null, applied = false))
            pending = null
            if (available == null) {
                done?.invoke(GlyphOperationResult(supported = false, applied = false))
                return@onMain
            }
            // Before the service connects, the result is applied=false and the SDK is not called.
            done?.invoke(GlyphOperationResult(supported = true, applied = connected && available.clear()))
        }
    }

    /**
     * pause and release both just disconnect, so a later isSupported or show starts a fresh
     * connection.
     */
    fun pause() = onMain { disconnect() }

    fun release() = onMain { disconnect() }

    private fun disconnect() {
        val frame = pending
        pending = null
        val activeSdk = sdk
        val wasConnected = connected
        // unInit runs only if init may have run: when connected, mid-connect, or while a proxy is
        // still held.
        val hadWork = wasConnected || connecting || callbackProxy != null
        // The bump makes already posted service events and the pending connect timeout ignore
        // themselves.
        generation += 1
        connected = false
        connecting = false
        callbackProxy = null
        // The matrix is closed only when registered, and before unInit.
        if (wasConnected && activeSdk != null) activeSdk.clear()
        if (hadWork && activeSdk != null) activeSdk.unInit()
        frame?.complete(GlyphOperationResult(supported = activeSdk != null, applied = false))
        completeSupportChecks(false)
    }

    private fun supportedSdk(): ReflectedSdk? {
        if (!sdkChecked) {
            sdkChecked = true
            sdk = ReflectedSdk.load(appContext)
        }
        // A loaded SDK still counts as unsupported when the device check fails, for example when
        // it reports a matrix length other than MATRIX_EDGE.
        val available = sdk ?: return null
        return available.takeIf {
            GlyphDevicePolicy.supports(
                manufacturer = Build.MANUFACTURER,
                brand = Build.BRAND,
                matrixLength = it.matrixLength,
                sdkPresent = true,
            )
        }
    }

    private fun connect(available: ReflectedSdk) {
        if (connecting) return
        connecting = true
        // Events and the timeout from this attempt compare against this value, so any later bump
        // turns them into no-ops.
        val current = ++generation
        val proxy = available.callback { event ->
            main.post {
                if (current != generation) return@post
                when (event) {
                    "onServiceConnected" -> serviceConnected(available)
                    "onServiceDisconnected" -> serviceDisconnected()
                }
            }
        }
        // The frame is reported as supported, because the SDK passed the device check, while
        // waiting support checks get false.
        if (proxy == null || !available.init(proxy)) {
            connecting = false
            connected = false
            callbackProxy = null
            generation += 1
            available.unInit()
            failWaiting(frameSupported = true, serviceSupported = false)
            return
        }
        callbackProxy = proxy
        // A timeout left over from an older attempt, or one that fires after success, does nothing
        // because of the generation and flag checks.
        main.postDelayed({
            if (current == generation && connecting && !connected) {
                connecting = false
                connected = false
                callbackProxy = null
                generation += 1
                available.unInit()
                failWaiting(frameSupported = true, serviceSupported = false)
            }
        }, CONNECTION_TIMEOUT_MS)
    }

    private fun serviceConnected(available: ReflectedSdk) {
        connecting = false
        // The connection counts only once register succeeds; a failed register resets the state
        // like a failed init.
        connected = available.register()
        if (!connected) {
            callbackProxy = null
            generation += 1
            available.unInit()
            failWaiting(frameSupported = true, serviceSupported = false)
            return
        }
        completeSupportChecks(true)
        // Support checks are answered before the queued frame is drawn.
        pending?.let {
            pending = null
            it.complete(GlyphOperationResult(supported = true, applied = available.show(it.pixels)))
        }
    }

    private fun serviceDisconnected() {
        connected = false
        connecting = false
        callbackProxy = null
        generation += 1
        // This branch is reached only from an event of the current generation.
        sdk?.unInit()
        failWaiting(frameSupported = true, serviceSupported = false)
    }

    private fun failWaiting(frameSupported: Boolean, serviceSupported: Boolean) {
        val frame = pending
        pending = null
        frame?.complete(GlyphOperationResult(supported = frameSupported, applied = false))
        completeSupportChecks(serviceSupported)
    }

    private fun completeSupportChecks(supported: Boolean) {
        // A snapshot is taken before clearing, so a callback that calls isSupported again adds to
        // the fresh list instead of the one being iterated.
        val checks = supportChecks.toList()
        supportChecks.clear()
        checks.forEach { it(supported) }
    }

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, so done may fire before the public method
        // returns.
        if (Looper.myLooper() == Looper.getMainLooper()) block()
        else main.post(block)
    }

    private data class PendingFrame(
        val pixels: IntArray,
        val complete: (GlyphOperationResult) -> Unit,
    )

    // Reflective access to the optional Glyph Matrix SDK, which may be absent at runtime.
    private class ReflectedSdk(
        private val manager: Any,
        private val callbackClass: Class<*>,
        private val init: Method,
        private val unInit: Method,
        private val register: Method,
        private val show: Method,
        private val close: Method,
        private val deviceId: String,
        val matrixLength: Int,
    ) {
        /**
         * Returns null when the proxy cannot be created, which connect treats as a failed init.
         */
        fun callback(onEvent: (String) -> Unit): Any? = runCatching {
            Proxy.newProxyInstance(callbackClass.classLoader, arrayOf(callbackClass)) { proxy, method, args ->
                when (method.name) {
                    "onServiceConnected", "onServiceDisconnected" -> {
                        onEvent(method.name)
                        // The event methods answer null.
                        null
                    }
                    "toString" -> "mot-glyph-callback"
                    "equals" -> proxy === args?.firstOrNull()
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> null
                }
            }
        }.getOrNull()

        fun init(callback: Any): Boolean = invoke(init, callback).first

        fun unInit(): Boolean = invoke(unInit).first

        fun register(): Boolean {
            val result = invoke(register, deviceId)
            val value = result.second
            // A thrown call or a Boolean false fails; a null or non-Boolean result counts as
            // success.
            return result.first && (value !is Boolean || value)
        }

        fun show(pixels: IntArray): Boolean = invoke(show, pixels).first

        fun clear(): Boolean = invoke(close).first

        /**
         * Any reflective failure becomes false to null.
         */
        private fun invoke(method: Method, vararg args: Any?): Pair<Boolean, Any?> = runCatching {
            // A method with no return value still gives true paired with null.
            true to method.invoke(manager, *args)
        }.getOrDefault(false to null)

        companion object {
            private const val PACKAGE = "com.nothing.ketchum"

            // A missing class, method or field, a failed cast or a null instance makes the whole
            // load return null.
            fun load(context: Context): ReflectedSdk? = runCatching {
                val common = Class.forName("$PACKAGE.Common")
                val glyph = Class.forName("$PACKAGE.Glyph")
                val managerClass = Class.forName("$PACKAGE.GlyphMatrixManager")
                val callback = Class.forName("$PACKAGE.GlyphMatrixManager\$Callback")
                // Proxy.newProxyInstance can only implement interfaces.
                require(callback.isInterface)
                // Static members are invoked with a null receiver.
                val length = (common.getMethod("getDeviceMatrixLength").invoke(null) as Number).toInt()
                val device = glyph.getField("DEVICE_23112").get(null) as String
                val instance = managerClass.getMethod("getInstance", Context::class.java).invoke(null, context)
                    ?: error("GlyphMatrixManager.getInstance returned null")
                ReflectedSdk(
                    manager = instance,
                    callbackClass = callback,
                    init = managerClass.getMethod("init", callback),
                    unInit = managerClass.getMethod("unInit"),
                    register = managerClass.getMethod("register", String::class.java),
                    show = managerClass.getMethod("setAppMatrixFrame", IntArray::class.java),
                    close = managerClass.getMethod("closeAppMatrix"),
                    deviceId = device,
                    matrixLength = length,
                )
            }.getOrNull()
        }
    }

    private companion object {
        const val CONNECTION_TIMEOUT_MS = 4_000L
    }
}
