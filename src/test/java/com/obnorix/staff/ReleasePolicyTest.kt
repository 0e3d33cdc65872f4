/*
 * Checks ReleasePolicy.newer and NotificationPermissionPolicy.action through local helpers whose
 * defaults form one baseline case that each assertion varies.
 */
package com.obnorix.staff

import com.obnorix.staff.NotificationPermissionPolicy.Action
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ReleasePolicyTest {
    @Test fun onlyAPublishedHigherCodeOfThisAppWithADottedVersionIsNewer() {
        // The installed code is fixed at 15, and the defaults describe a release that counts as
        // newer, so each failing case differs from it in one argument.
        fun newer(published: Boolean = true, code: Long = 16, version: String = "1.0.4", id: String = "com.obnorix.staff") =
            ReleasePolicy.newer(published, code, 15, version, id)
        assertTrue(newer())
        assertTrue(newer(version = "2"))
        assertFalse(newer(published = false))
        assertFalse(newer(code = 15))
        assertFalse(newer(code = 2_100_000_001))
        assertFalse(newer(id = "com.other.app"))
        // The rejected versions cover an empty string, a suffix, five parts, a prefix and an empty
        // part, while "2" above shows one part passes.
        listOf("", "1.0.4-beta", "1.2.3.4.5", "v1.0", "1..0").forEach { assertFalse(it, newer(version = it)) }
    }

    @Test fun permissionActionFollowsSdkGrantAndHistory() {
        // These defaults give EXPLAIN, so each assertion below shows which single change moves the
        // result away from it.
        fun action(sdk: Int = 33, granted: Boolean = false, explained: Boolean = false, before: Boolean = false,
                   again: Boolean = true, manual: Boolean = false) =
            NotificationPermissionPolicy.action(sdk, granted, explained, before, again, manual)
        assertEquals(Action.NONE, action(sdk = 32))
        assertEquals(Action.NONE, action(granted = true, manual = true))
        assertEquals(Action.EXPLAIN, action())
        assertEquals(Action.NONE, action(explained = true))
        assertEquals(Action.REQUEST, action(manual = true))
        assertEquals(Action.REQUEST, action(manual = true, before = true, again = true))
        // Setting before true only changes the result to SETTINGS when again is also false.
        assertEquals(Action.SETTINGS, action(manual = true, before = true, again = false))
    }
}
