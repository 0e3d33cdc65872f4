/*
 * Classifies URLs on the staff origin: whether they are listed staff pages or the sign-in page,
 * which context applies given the stored config, role and scope, and whether a request is a POST
 * logout.
 */
package com.obnorix.staff

import java.net.URI

object NativePagePolicy {
    const val LOGIN_URL = "https://staff.example/app/personel-giris.php"
    private val staffPages = setOf("/app","/app/","/app/index","/app/siparisler","/app/garson-cagrilari","/app/mutfak","/app/user","/app/degerlendirmeler","/app/logout","/app/personel-giris","/app/controller/function")
    /**
     * The ".php" suffix is ignored, so "/app/mutfak" and "/app/mutfak.php" both match; the query
     * plays no part.
     */
    fun staffNavigation(url:String) = NativeRoutes.trusted(url) && URI(url).rawPath.removeSuffix(".php") in staffPages
    fun signInPage(url:String) = NativeRoutes.trusted(url) && URI(url).rawPath.removeSuffix(".php") == "/app/personel-giris"
    enum class Context { AUTHENTICATED, SIGN_IN, PUBLIC, UNKNOWN }
    /**
     * The checks run in order: any URL outside /app/ (including "/app" itself) is PUBLIC, and
     * sign-in pages are found before config is required. With config, the role must be garson or
     * mutfak and the scope must be 1 to 64 allowed characters; otherwise the result is SIGN_IN.
     */
    fun context(url:String, hasConfig:Boolean, role:String, scope:String): Context {
        if(!NativeRoutes.trusted(url)) return Context.UNKNOWN
        val path=URI(url).path
        if(!path.startsWith("/app/")) return Context.PUBLIC
        if(signInPage(url) || path in listOf("/app/login","/app/login.php")) return Context.SIGN_IN
        if(!hasConfig) return Context.UNKNOWN
        return if(role in listOf("garson","mutfak") && scope.matches(Regex("[A-Za-z0-9_.:-]{1,64}"))) Context.AUTHENTICATED else Context.SIGN_IN
    }
    fun logoutRequest(url:String, method:String): Boolean {
        if(!NativeRoutes.trusted(url)) return false
        val uri=URI(url)
        // A query parameter named logout counts with or without a value, e.g. "?x=1&logout". Only
        // POST counts, in any case.
        val requested=uri.path in listOf("/app/logout","/app/logout.php") ||
            (uri.rawQuery ?: "").split('&').any{it.substringBefore('=') == "logout"}
        return requested && method.equals("POST",true)
    }
    fun logoutConfirmation(url:String): Boolean = logoutRequest(url,"POST")
}
