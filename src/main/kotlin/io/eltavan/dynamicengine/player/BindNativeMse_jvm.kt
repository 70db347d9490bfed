package io.eltavan.dynamicengine.player

import io.eltavan.mse.MseHostNative
import io.eltavan.mse.MseVideoSurface
import io.eltavan.mse.NativeMseSink
import io.eltavan.quickjs.QuickJsRuntime

fun bindNativeMse(runtime: QuickJsRuntime, surface: MseVideoSurface): NativeMseHost {
    // Allocate the native host, bind the surface to it through a native sink,
    // and hand the host's native function table to QuickJS.
    val hostHandle = MseHostNative.create()
    // A zero handle means creation failed, so stop before binding anything.
    check(hostHandle != 0L) { "mse_host_create failed" }

    surface.host = hostHandle
    val sink = NativeMseSink(hostHandle, surface)
    runtime.attachMseHost(hostHandle, MseHostNative.vtable())

    return object : NativeMseHost {
        // No-op: the surface is fixed when bound.
        override fun setVideoSurface(surface: MseVideoSurface) = Unit

        override fun close() {
            // The surface may now point at another host; detach it only if it still holds this
            // one.
            val ownsSurface = surface.host == hostHandle
            if (ownsSurface) {
                surface.attach(null)
                surface.host = 0L
            }
            sink.destroy(ownsSurface)
        }
    }
}
