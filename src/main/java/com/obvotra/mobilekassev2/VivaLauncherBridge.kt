/*
 * Launches another app through an ACTION_VIEW intent built from a URI supplied by Flutter, and
 * reports whether a given package is installed. The channel handler forwards "start" and
 * "isInstalled" to two helpers. Both helpers fetch the current Activity from activityAnbieter on
 * every call and return a soft failure when there is none. starte answers with a status string
 * rather than a channel error: "OK", a fixed message for a missing Activity or URI,
 * "NOT_INSTALLED" when no activity resolves, or the exception text.
 */
package com.obvotra.mobilekassev2

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Bridge zum Starten von Viva.
 *
 * Der Start erfolgt ueber einen Android-Intent mit Schema-URI, der optional
 * per `setPackage` auf das uebergebene Paket festgelegt wird.
 */
class VivaLauncherBridge(
    private val activityAnbieter: () -> Activity?,
    channel: MethodChannel
) {
    init {
        channel.setMethodCallHandler { call, result -> behandle(call, result) }
    }

    private fun behandle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "start" -> {
                // Always reported as success. Flutter has to inspect the returned string to know
                // whether the launch happened.
                result.success(starte(call))
            }
            "isInstalled" -> {
                result.success(istInstalliert(call.argument<String>("package")))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Startet Viva mit der uebergebenen Schema-URI.
     * @return "OK" bei Erfolg, sonst eine Fehlerkennung.
     */
    private fun starte(call: MethodCall): String {
        // The Activity is checked before the URI, so with neither available the answer is "keine
        // Activity".
        val activity = activityAnbieter() ?: return "keine Activity"
        val uri = call.argument<String>("uri") ?: return "keine URI"
        val paket = call.argument<String>("package")
        // Pinning to the package is the default when Flutter omits "setPackage".
        val setzePaket = call.argument<Boolean>("setPackage") ?: true
        return try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri)).apply {
                // The package is pinned only when the flag is true and the name is non-empty;
                // otherwise any app that handles the URI can resolve.
                if (setzePaket && !paket.isNullOrEmpty()) {
                    setPackage(paket)
                }
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            }
            // Nur starten, wenn ueberhaupt eine Empfaenger-Activity bereitsteht.
            val ziel = intent.resolveActivity(activity.packageManager)
            // null when the pinned package is absent or no app handles the URI's scheme. Both
            // cases report "NOT_INSTALLED".
            if (ziel == null) {
                Log.w(TAG, "keine Ziel-Activity fuer $paket")
                return "NOT_INSTALLED"
            }
            activity.startActivity(intent)
            Log.i(TAG, "Viva gestartet (package=$paket, setPackage=$setzePaket)")
            "OK"
        } catch (e: Exception) {
            Log.e(TAG, "Start fehlgeschlagen", e)
            // toString includes the exception class name as well as its message.
            e.toString()
        }
    }

    /**
     * Ist [paket] auf dem Geraet installiert?
     */
    private fun istInstalliert(paket: String?): Boolean {
        // A null or empty name returns false without touching PackageManager.
        if (paket.isNullOrEmpty()) return false
        val activity = activityAnbieter() ?: return false
        return try {
            // Flags 0 are enough here, since only whether the lookup throws matters.
            activity.packageManager.getPackageInfo(paket, 0)
            true
        } catch (_: PackageManager.NameNotFoundException) {
            false
        } catch (e: Exception) {
            Log.w(TAG, "Paketpruefung fehlgeschlagen: $paket", e)
            false
        }
    }

    companion object {
        private const val TAG = "VivaLauncher"
    }
}
