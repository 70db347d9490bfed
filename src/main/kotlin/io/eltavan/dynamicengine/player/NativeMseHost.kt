/*
 * Contract for a bound native MSE host and its video surface.
 */
package io.eltavan.dynamicengine.player

import io.eltavan.mse.MseVideoSurface

interface NativeMseHost {
    fun setVideoSurface(surface: MseVideoSurface)
    /**
     * bindNativeMse's host detaches the surface only if still bound to it.
     */
    fun close()
}
