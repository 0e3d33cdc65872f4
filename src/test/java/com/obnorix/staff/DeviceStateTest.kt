package com.obnorix.staff

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceStateTest {
    private val state = DeviceState(RuntimeEnvironment.getApplication())
    private val later = System.currentTimeMillis() / 1000 + 3600

    @Test fun installationAndSecretAreMadeOnceAndTheSecretIsHex() {
        assertTrue(state.installationSecret.matches(Regex("[0-9a-f]{64}")))
        assertEquals(state.installationSecret, DeviceState(RuntimeEnvironment.getApplication()).installationSecret)
        assertEquals(state.getInstallation(), state.getInstallation())
    }

    @Test fun bindingNeedsTheCurrentRevisionAndTokenAndANewTokenClearsIt() {
        state.tokenChanged("t1")
        val revision = state.revision
        assertFalse(state.bindIfCurrent(revision, "t0", "b1", "s", "garson", later))
        assertFalse(state.bindIfCurrent(revision - 1, "t1", "b1", "s", "garson", later))
        assertTrue(state.bindIfCurrent(revision, "t1", "b1", "s", "garson", later))
        assertEquals("garson", state.role)
        state.tokenChanged("t1")
        assertEquals("b1", state.binding)
        state.tokenChanged("t2")
        assertEquals("", state.binding)
        assertFalse(state.bindIfCurrent(revision, "t2", "b2", "s", "garson", later))
    }

    @Test fun eachEventIsShownOnceForALiveBinding() {
        state.tokenChanged("t")
        state.bindIfCurrent(state.revision, "t", "b", "s", "garson", later)
        var shown = 0
        assertFalse(state.deliverOnce("e1", "other") { shown++ })
        assertTrue(state.deliverOnce("e1", "b") { shown++ })
        assertTrue(state.deliverOnce("e2", "b") { shown++ })
        assertFalse(state.deliverOnce("e1", "b") { shown++ })
        assertFalse(state.deliverOnce("e3", "b") { throw SecurityException() })
        assertTrue(state.deliverOnce("e3", "b") { shown++ })
        assertEquals(3, shown)
        state.bindIfCurrent(state.revision, "t", "b", "s", "garson", 1)
        assertFalse(state.deliverOnce("e4", "b") { shown++ })
    }
}
