// Stand-in for the native MSE video host, a device-side library this library does not hold: plain
// handles that record what is bound, with no media behind them.
package io.eltavan.mse

import java.util.concurrent.atomic.AtomicLong

object MseHostNative {
    private val handles = AtomicLong()

    /** A new non-zero host handle each call. */
    fun create(): Long = handles.incrementAndGet()

    /** The host's native function table. */
    fun vtable(): Long = 1L
}

class MseVideoSurface {
    var host: Long = 0L
    var sink: NativeMseSink? = null
        private set

    fun attach(sink: NativeMseSink?) {
        this.sink = sink
    }
}

class NativeMseSink(val host: Long, surface: MseVideoSurface) {
    var destroyed = false
        private set

    init {
        surface.attach(this)
    }

    fun destroy(ownsSurface: Boolean) {
        destroyed = true
    }
}
