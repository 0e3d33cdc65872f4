/*
 * Keeps the push token, the current binding with its scope, role and expiry, and a per-install id
 * and secret in private shared preferences. All instances share one lock and a generation counter
 * held only in memory. Each clearBinding raises the generation, so a bindIfCurrent call that
 * carries a revision read earlier is refused once the token changes or the binding is cleared.
 * deliverOnce shows an event only while the binding matches and has not expired.
 */
package com.obnorix.staff

import android.app.NotificationManager
import android.content.Context
import java.security.SecureRandom
import java.util.UUID

class DeviceState(private val context: Context) {
    companion object {
        private val lock = Any()
        private var generation = 0L
    }
    private val preferences = context.getSharedPreferences("native_device_production", Context.MODE_PRIVATE)
    val token: String get() = preferences.getString("fcm_token","") ?: ""
    val binding: String get() = preferences.getString("binding","") ?: ""
    val scope: String get() = preferences.getString("scope","") ?: ""
    val role: String get() = preferences.getString("role","") ?: ""
    val expiresAt: Long get() = preferences.getLong("expires_at",0)
    fun getInstallation(): String =
        synchronized(lock) {
            // Created once under the lock; commit writes synchronously and check throws if the
            // write fails, so an id that was not saved is never returned.
            preferences.getString("installation",null) ?: UUID.randomUUID().toString().also {
                check(preferences.edit().putString("installation",it).commit())
            }
        }

    val installationSecret: String get() =
        synchronized(lock) {
            // 32 random bytes become 64 lowercase hex characters; masking with 255 turns a
            // negative byte such as -1 into "ff".
            preferences.getString("installation_secret", null) ?: ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 255) }.also {
                check(preferences.edit().putString("installation_secret", it).commit())
            }
        }

    val revision: Long get() = synchronized(lock) { generation }
    /**
     * Clearing before storing the new token raises the generation, so any bind still pending for
     * the old token fails.
     */
    fun tokenChanged(token: String) = synchronized(lock) { if(token != this.token){ clearBinding(); preferences.edit().putString("fcm_token",token).apply() } }
    fun bindIfCurrent(revision:Long, token:String, binding:String, scope:String, role:String, expiresAt:Long): Boolean =
        synchronized(lock) { revision==generation && this.token==token && run {
            if(this.binding!=binding) clearBinding()
            preferences.edit().putString("binding",binding).putString("scope",scope).putString("role",role).putLong("expires_at",expiresAt).commit()
        } }
    fun clearBinding() {
        synchronized(lock) {
            generation++
            preferences.edit().remove("binding").remove("scope").remove("role").remove("expires_at").remove("seen_events").commit()
            context.getSystemService(NotificationManager::class.java).cancelAll()
        }
    }
    // Shows each event at most once per binding; the last 200 event ids are remembered.
    fun deliverOnce(event: String, expectedBinding: String, show: () -> Unit): Boolean =
        synchronized(lock) {
            // Expiry is in epoch seconds and is exclusive: with expiresAt 1000 and a current time
            // of 1000 s the event is refused.
            if(expectedBinding.isEmpty() || binding != expectedBinding || expiresAt <= System.currentTimeMillis() / 1000) return@synchronized false
            val seen = preferences.getString("seen_events","")!!.split('\n').filter{it.isNotEmpty()}.toMutableList()
            if(seen.contains(event)) return@synchronized false
            // show runs while the lock is held. A SecurityException returns false and leaves the
            // event unrecorded, so a later call can still show it.
            try { show() } catch(_:SecurityException){ return@synchronized false }
            seen.add(event)
            preferences.edit().putString("seen_events", seen.takeLast(200).joinToString("\n")).commit()
        }
}
