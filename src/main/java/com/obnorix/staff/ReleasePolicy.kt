/*
 * Holds release URLs and accepts a feed entry only if it is published, has this application id, a
 * higher code no greater than 2,100,000,000, and a one-to-four-part numeric version like "1.2.3".
 */
package com.obnorix.staff

object ReleasePolicy {
    const val FEED = "https://staff.example/uygulama-surumleri"
    const val PRIVACY = "https://staff.example/sayfa/gizlilik-politikasi"
    const val DOWNLOAD_PAGE = "https://staff.example/uygulamalar"
    fun newer(published: Boolean, code: Long, current: Long, version: String, applicationId: String): Boolean =
        published && applicationId == "com.obnorix.staff" && code > current && code <= 2_100_000_000 && version.matches(Regex("\\d+(\\.\\d+){0,3}"))
}
