package com.obnorix.staff

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeFilePolicyTest {
    @Test fun typesWithoutAKnownExtensionAreRefusedAndSpreadsheetsKeepTheirs() {
        assertFalse(NativeFilePolicy.downloadable(null))
        assertFalse(NativeFilePolicy.downloadable(""))
        assertTrue(NativeFilePolicy.downloadable("Text/CSV; charset=utf-8"))
        assertEquals("rapor.xls", NativeFilePolicy.filename("rapor.bin", "application/vnd.ms-excel"))
        assertEquals("rapor.xlsx", NativeFilePolicy.filename("rapor", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        assertEquals("rapor.bin", NativeFilePolicy.filename("rapor.exe", "application/x-msdownload"))
    }

    @Test fun onlyBlobsOfTheTrustedOriginWithAUuidPass() {
        assertTrue(NativeFilePolicy.blob("blob:https://staff.example/0f8b5c2e-1a2b-4c3d-8e9f-0123456789ab"))
        assertFalse(NativeFilePolicy.blob("blob:https://staff.example/app/0f8b5c2e-1a2b-4c3d-8e9f-0123456789ab"))
        assertFalse(NativeFilePolicy.blob("blob:https://other.example/0f8b5c2e-1a2b-4c3d-8e9f-0123456789ab"))
        assertFalse(NativeFilePolicy.blob("https://staff.example/0f8b5c2e-1a2b-4c3d-8e9f-0123456789ab"))
    }

    @Test fun unsafeCharactersAreReplacedAndEndsTrimmed() {
        assertEquals("Sipariş_ Özeti_çay.csv", NativeFilePolicy.filename(" ..Sipariş: Özeti?çay..csv", "text/csv"))
        assertEquals("a_b_c_d.pdf", NativeFilePolicy.filename("dir\\a*b\"c\u0007d.pdf", "application/pdf"))
        assertEquals("Staff-Files.png", NativeFilePolicy.filename(" . ", "image/png"))
    }

    @Test fun redirectsStayOnTheTrustedOrigin() {
        assertEquals("https://staff.example/app/file?id=2", NativeFilePolicy.redirect("https://staff.example/app/x", "file?id=2"))
        assertNull(NativeFilePolicy.redirect("https://staff.example/app/x", "https://other.example/file"))
    }

    @Test fun acceptKeepsMimeTypesAndExtensionsAndFallsBackToAll() {
        assertArrayEquals(arrayOf("image/*", "application/pdf", "image/png"),
            NativeFilePolicy.accepts(arrayOf("image/*, .PDF", "not a type", ".png,image/png")))
        assertArrayEquals(arrayOf("*/*"), NativeFilePolicy.accepts(arrayOf("", ".exe")))
        assertEquals(20, NativeFilePolicy.accepts(Array(30) { "type/t$it" }).size)
    }
}
