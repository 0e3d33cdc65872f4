/*
 * Normalizes MIME types and names for downloads, builds accept lists for file selection, and
 * checks blob and redirect URLs with NativeRoutes.trusted. One extension map decides what is
 * downloadable and which extension a saved name gets.
 */
package com.obnorix.staff

import java.net.URI

object NativeFilePolicy {
    private val extensions = mapOf(
        "text/csv" to "csv","application/pdf" to "pdf","image/png" to "png","image/jpeg" to "jpg",
        "application/vnd.ms-excel" to "xls",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
        "application/zip" to "zip","application/x-zip-compressed" to "zip"
    )
    /**
     * Parameters and case are dropped, so "Text/CSV; charset=utf-8" gives "text/csv", and null
     * gives "".
     */
    fun mime(value:String?)=(value?:"").substringBefore(';').trim().lowercase()
    fun downloadable(value:String?)=mime(value) in extensions
    /**
     * The path after the origin must be exactly "/" followed by a UUID-shaped hex id; any parse
     * error yields false.
     */
    fun blob(url:String)=runCatching { url.startsWith("blob:") && NativeRoutes.trusted(url.removePrefix("blob:")) && URI(url.removePrefix("blob:")).rawPath.matches(Regex("/\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}")) }.getOrDefault(false)
    fun redirect(current:String, location:String): String? = runCatching {
        // A relative location resolves against the current URL, e.g. "../b" from ".../app/a" gives
        // ".../b". Null is returned if the result fails the origin check or does not parse.
        URI(current).resolve(location).toString().takeIf(NativeRoutes::trusted)
    }.getOrNull()
    fun filename(candidate:String, type:String):String{
        val extension = extensions[mime(type)] ?: "bin"
        val name = candidate.substringAfterLast('/').substringAfterLast('\\')
        // The candidate's own extension is replaced by the one for the type:
        // "C:\docs\report.v2.exe" with "application/pdf" gives "report.v2.pdf". A name left blank
        // becomes "Staff-Files".
        val stem = name.substringBeforeLast('.',name).replace(Regex("[\\\\/:*?\"<>|\\p{Cc}]"),"_").trim(' ', '.').take(100).ifBlank{"Staff-Files"}
        return "$stem.$extension"
    }
    const val MAX_SELECTION = 20
    const val MAX_BYTES = 20L * 1024 * 1024
    const val MAX_BLOB_BYTES = 5L * 1024 * 1024
    fun accepts(values: Array<String>): Array<String> =
        values.flatMap{it.split(',')}
            .map{it.trim().lowercase()}
            .map{mapOf(".png" to "image/png",".jpg" to "image/jpeg",".jpeg" to "image/jpeg","" to "",".pdf" to "application/pdf",".csv" to "text/csv",".zip" to "application/zip")[it] ?: it}
            .filter{it.matches(Regex("[a-z0-9.+-]+/([a-z0-9.+-]+|\\*)"))}
            .distinct()
            .take(MAX_SELECTION)
            .ifEmpty{listOf("*/*")}
            .toTypedArray()
}
