/*
 * Exposes live update notifications and glyph matrix calls to a Capacitor web layer under the name
 * MotGlyph. Start and update share one path. Arguments are validated into a LiveUpdatePayload, and
 * on Tiramisu and later a missing notification permission is requested first; the permission
 * callback then rebuilds the payload from the call data before posting. Invalid arguments reject
 * with INVALID_ARGUMENT, while a denied permission resolves with posted false. Glyph calls resolve
 * only when the bridge invokes their callbacks.
 */
package engineering.eter.mot3r.glyph

import android.Manifest
import android.os.Build
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

private const val NOTIFICATIONS_PERMISSION = "notifications"

@CapacitorPlugin(
    name = "MotGlyph",
    permissions = [
        Permission(
            alias = NOTIFICATIONS_PERMISSION,
            strings = [Manifest.permission.POST_NOTIFICATIONS],
        )
    ],
)
class MotGlyphPlugin : Plugin() {
    /**
     * Set in load; a plugin method that runs before load would throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var notifications: LiveUpdateNotifier
    private lateinit var glyph: GlyphMatrixBridge

    override fun load() {
        notifications = LiveUpdateNotifier(context)
        glyph = GlyphMatrixBridge(context)
    }

    @PluginMethod
    fun liveUpdateStart(call: PluginCall) = publishLiveUpdate(call)

    @PluginMethod
    fun liveUpdateUpdate(call: PluginCall) = publishLiveUpdate(call)

    @PluginMethod
    fun liveUpdateStop(call: PluginCall) {
        // Rejects blank or over-long tunnel names before cancelling; the return leaves
        // liveUpdateStop from inside the lambda because getOrElse is inline.
        val tunnel = runCatching { LiveUpdatePayload.normalizeTunnel(call.getString("tunel")) }
            .getOrElse {
                call.reject(it.message ?: "Invalid tunnel", "INVALID_ARGUMENT")
                return
            }
        notifications.stop(tunnel)
        call.resolve()
    }

    @PluginMethod
    fun glyphMatrixIsSupported(call: PluginCall) {
        glyph.isSupported { supported ->
            call.resolve(JSObject().put("supported", supported))
        }
    }

    @PluginMethod
    fun glyphMatrixShow(call: PluginCall) {
        val pixels = runCatching {
            // A missing pikseleInt array passes null to GlyphPixels.parse; any exception thrown
            // while reading or parsing becomes a rejection with its message.
            GlyphPixels.parse(
                call.getArray("pikseleInt")?.let { array -> List(array.length()) { index -> array.get(index) } }
            )
        }.getOrElse {
            call.reject(it.message ?: "Invalid pikseleInt", "INVALID_ARGUMENT")
            return
        }
        glyph.show(pixels) { result -> call.resolve(result.toJsObject()) }
    }

    @PluginMethod
    fun glyphMatrixClear(call: PluginCall) {
        glyph.clear { result -> call.resolve(result.toJsObject()) }
    }

    override fun handleOnPause() = glyph.pause()

    override fun handleOnDestroy() = glyph.release()

    private fun publishLiveUpdate(call: PluginCall) {
        val payload = runCatching {
            LiveUpdatePayload.create(
                title = call.getString("tytul"),
                progress = call.data.opt("postep") as? Number,
                tunnel = call.getString("tunel"),
            )
        }.getOrElse {
            call.reject(it.message ?: "Invalid Live Update data", "INVALID_ARGUMENT")
            return
        }

        // Below Tiramisu, posting needs no runtime permission, so the payload is posted directly.
        // Otherwise a missing grant starts a request, and the callback named by the string
        // continues the same call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            getPermissionState(NOTIFICATIONS_PERMISSION) == PermissionState.GRANTED
        ) {
            post(call, payload)
        } else {
            requestPermissionForAlias(NOTIFICATIONS_PERMISSION, call, "notificationPermissionResult")
        }
    }

    @PermissionCallback
    private fun notificationPermissionResult(call: PluginCall) {
        // A denial resolves rather than rejects, echoing the requested progress (0 if absent or
        // non-numeric) with every flag false.
        if (getPermissionState(NOTIFICATIONS_PERMISSION) != PermissionState.GRANTED) {
            val progress = (call.data.opt("postep") as? Number)?.toInt() ?: 0
            call.resolve(liveUpdateResult(posted = false, progress = progress, eligible = false, allowed = false))
            return
        }

        // Rebuild the payload from the call's stored JSON data.
        val payload = runCatching {
            LiveUpdatePayload.create(
                title = call.data.getString("tytul"),
                progress = call.data.opt("postep") as? Number,
                tunnel = call.data.getString("tunel"),
            )
        }.getOrElse {
            // Any failure here rejects with a fixed message instead of the exception's own.
            call.reject("Could not restore Live Update data", "INVALID_ARGUMENT")
            return
        }
        post(call, payload)
    }

    private fun post(call: PluginCall, payload: LiveUpdatePayload) {
        // posted only tells whether notify threw; the promotion flags are returned alongside so
        // the web layer can see whether promotion is possible.
        val result = notifications.startOrUpdate(payload)
        call.resolve(
            liveUpdateResult(
                posted = result.posted,
                progress = payload.progress,
                eligible = result.promotedEligible,
                allowed = result.promotedAllowed,
            )
        )
    }

    private fun GlyphOperationResult.toJsObject(): JSObject = JSObject()
        .put("supported", supported)
        .put("applied", applied)

    /**
     * The progress key reuses the input name postep and holds the validated integer, so 42.0 sent
     * in comes back as 42.
     */
    private fun liveUpdateResult(
        posted: Boolean,
        progress: Int,
        eligible: Boolean,
        allowed: Boolean,
    ) = JSObject()
        .put("posted", posted)
        .put("postep", progress)
        .put("promotedEligible", eligible)
        .put("promotedAllowed", allowed)
}
