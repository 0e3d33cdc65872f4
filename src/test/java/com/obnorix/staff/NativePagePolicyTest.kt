package com.obnorix.staff

import com.obnorix.staff.NativePagePolicy.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativePagePolicyTest {
    @Test fun onlyTheHttpsOriginWithoutUserInfoIsTrusted() {
        assertTrue(NativeRoutes.trusted("https://staff.example:443/app/"))
        listOf("http://staff.example/app/", "https://staff.example:8443/app/", "https://u@staff.example/app/",
            "https://other.example/app/", "not a url").forEach { assertFalse(it, NativeRoutes.trusted(it)) }
    }

    @Test fun detailUrlsNeedAKnownTypeAndAPositiveId() {
        assertEquals("https://staff.example/app/garson-cagrilari?detail=5&notification=1", NativeRoutes.detail("call", "5"))
        assertEquals("https://staff.example/app/mutfak?detail=7&notification=1", NativeRoutes.detail("kitchen_order", "7"))
        assertEquals("https://staff.example/app/siparisler?detail=9&notification=1", NativeRoutes.detail("order_ready", "9"))
        assertNull(NativeRoutes.detail("order", "0"))
        assertNull(NativeRoutes.detail("order", "x"))
        assertNull(NativeRoutes.detail("promo", "1"))
    }

    @Test fun phpPagesAreStaffPagesAndTheLoginUrlIsTheSignInPage() {
        assertTrue(NativePagePolicy.staffNavigation(NativePagePolicy.LOGIN_URL))
        assertTrue(NativePagePolicy.signInPage(NativePagePolicy.LOGIN_URL))
        assertTrue(NativePagePolicy.staffNavigation("https://staff.example/app/siparisler.php?detail=1"))
        assertFalse(NativePagePolicy.staffNavigation("https://staff.example/app/raporlar"))
        assertFalse(NativePagePolicy.staffNavigation("https://other.example/app/siparisler"))
    }

    @Test fun contextFollowsTheBindingRoleAndScope() {
        fun context(url: String, config: Boolean = true, role: String = "garson", scope: String = "branch_1.a:b-c") =
            NativePagePolicy.context(url, config, role, scope)
        assertEquals(Context.UNKNOWN, context("https://other.example/app/siparisler"))
        assertEquals(Context.PUBLIC, context("https://staff.example/menu"))
        assertEquals(Context.SIGN_IN, context(NativePagePolicy.LOGIN_URL))
        assertEquals(Context.UNKNOWN, context("https://staff.example/app/siparisler", config = false))
        assertEquals(Context.AUTHENTICATED, context("https://staff.example/app/siparisler"))
        assertEquals(Context.SIGN_IN, context("https://staff.example/app/siparisler", scope = ""))
        assertEquals(Context.SIGN_IN, context("https://staff.example/app/siparisler", scope = "a b"))
        assertEquals(Context.SIGN_IN, context("https://staff.example/app/siparisler", scope = "a".repeat(65)))
        assertEquals(Context.SIGN_IN, context("https://staff.example/app/siparisler", role = "admin"))
    }

    @Test fun logoutIsAPostToTheLogoutPageOrWithALogoutField() {
        assertTrue(NativePagePolicy.logoutRequest("https://staff.example/app/siparisler?a=1&logout=1", "post"))
        assertTrue(NativePagePolicy.logoutRequest("https://staff.example/app/logout.php", "POST"))
        assertFalse(NativePagePolicy.logoutRequest("https://staff.example/app/logout", "GET"))
        assertFalse(NativePagePolicy.logoutRequest("https://staff.example/app/siparisler?a=1&logouts=1", "POST"))
        assertFalse(NativePagePolicy.logoutRequest("https://other.example/app/logout", "POST"))
    }
}
