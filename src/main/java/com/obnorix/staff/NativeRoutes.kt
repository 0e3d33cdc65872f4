/*
 * Checks the staff origin and maps notification types to their required role and detail-page URL.
 */
package com.obnorix.staff

import java.net.URI

object NativeRoutes {
    const val ORIGIN = "https://staff.example"
    fun trusted(url: String): Boolean = runCatching {
        val uri = URI(url)
        // Only the default port (-1 or 443) is accepted, user info is rejected, and unparsable
        // input gives false.
        uri.scheme == "https" && uri.host == URI(ORIGIN).host && (uri.port == -1||uri.port==443) && uri.userInfo == null
    }.getOrDefault(false)
    fun requiredRole(type: String): String? = when(type) {
        "call","order","order_batch","order_ready","order_preparing"->"garson"
        "kitchen_order"->"mutfak"
        else->null
    }
    fun detail(type: String,id: String): String? {
        // The id must be a positive long, so "007" becomes detail=7 while "0" or "abc" gives null;
        // unknown types also give null.
        id.toLongOrNull()?.takeIf{it>0}?:return null
        requiredRole(type)?:return null
        val page = when(type){"call"->"garson-cagrilari";"kitchen_order"->"mutfak";else->"siparisler"}
        return "$ORIGIN/app/$page?detail=${id.toLong()}&notification=1"
    }
}
