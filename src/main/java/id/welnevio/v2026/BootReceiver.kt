/*
 * Launches MainActivity after the device finishes booting, including on the two quick-boot
 * actions, but only if the start-on-boot setting is on. It reads the preference file directly
 * instead of going through AppSettings, so it does not depend on init having run in this process.
 */
package id.welnevio.v2026

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        if (action == Intent.ACTION_BOOT_COMPLETED ||
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == "com.htc.intent.action.QUICKBOOT_POWERON") {
            
            val prefs = context.getSharedPreferences("WELNEVIO_PREF", Context.MODE_PRIVATE)
            val startOnBoot = prefs.getBoolean("SET_BOOT_START", false)
            
            if (startOnBoot) {
                try {
                    // NEW_TASK is needed because a receiver's context is not an Activity, so there
                    // is no existing task to start the activity in.
                    val i = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(i)
                } catch (e: Exception) {
                    // Ignore
                }
            }
        }
    }
}
