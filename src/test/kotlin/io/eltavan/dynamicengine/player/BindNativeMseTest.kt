/*
 * Checks that closing a binding made by bindNativeMse clears the surface only while the surface
 * still holds that binding's sink, using MSE and QuickJS types that only record handles and
 * attachments.
 */
package io.eltavan.dynamicengine.player

import io.eltavan.mse.MseVideoSurface
import io.eltavan.quickjs.QuickJsRuntime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BindNativeMseTest {
    @Test
    fun `close detaches the surface only while it holds this host`() {
        val runtime = QuickJsRuntime()
        val surface = MseVideoSurface()
        val first = bindNativeMse(runtime, surface)
        val firstSink = surface.sink!!
        assertNotEquals(0L, surface.host)
        assertEquals(surface.host, runtime.mseHost)

        val second = bindNativeMse(runtime, surface)
        val secondSink = surface.sink!!
        assertNotEquals(firstSink.host, secondSink.host)
        // The surface now holds the second sink, so closing the first destroys its own sink but
        // leaves the surface bound.
        first.close()
        assertTrue(firstSink.destroyed)
        assertSame(secondSink, surface.sink)
        assertEquals(secondSink.host, surface.host)

        // The surface now holds this binding's sink, so closing clears the sink and resets host to
        // 0.
        second.close()
        assertTrue(secondSink.destroyed)
        assertNull(surface.sink)
        assertEquals(0L, surface.host)
    }
}
