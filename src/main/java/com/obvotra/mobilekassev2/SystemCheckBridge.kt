/*
 * Answers Flutter queries about battery optimisation, power saving, standby bucket, installed
 * packages, permissions and device identity, and opens system settings screens, all through one
 * MethodChannel handler installed in init. onMethodCall dispatches on the method name. Most query
 * helpers catch their own failures and return a fallback such as false, -1 or a map with
 * installed=false. The settings actions start activities directly, and any exception they throw is
 * turned into a "SYSTEM_CHECK_ERROR" result by the outer catch. Methods prefixed own_ query this
 * app's package, while checkPackage and checkPermissionForPackage take a package name from the
 * call arguments. No state is kept between calls.
 */
package com.obvotra.mobilekassev2

import android.app.ActivityManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Pragmatische System-Bridge — kein Vendor-SDK-Wrapper im
 * eigentlichen Sinne, sondern eine breite native Funktionsschicht, die der
 * Flutter-Seite Geraete-/Systemwissen liefert (Akku-Optimierung, Doze,
 * Standby-Bucket, installierte Pakete, Berechtigungen, Herstellerdaten) und
 * Systemeinstellungen oeffnet. Alles gebuendelt unter einem Kanal.
 */
class SystemCheckBridge(
    private val context: Context,
    channel: MethodChannel
) : MethodChannel.MethodCallHandler {

    init {
        channel.setMethodCallHandler(this)
        Log.i(TAG, "Bridge registered — package=${context.packageName}")
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Logs every call together with its full argument payload.
        Log.i(TAG, "call=${call.method} args=${call.arguments}")
        try {
            when (call.method) {
                "own_isIgnoringBatteryOptimizations" ->
                    result.success(isIgnoringBatteryOpt(context.packageName))
                "own_isBackgroundRestricted" ->
                    result.success(isBackgroundRestricted())
                "system_isPowerSaveMode" ->
                    result.success(isPowerSaveMode())
                "own_getStandbyBucket" ->
                    result.success(getStandbyBucket(context.packageName))
                "checkPackage" -> {
                    // The elvis return sends an "ARG" error and leaves onMethodCall, so the result
                    // is answered exactly once even when an argument is missing.
                    val packageName = call.argument<String>("packageName")
                        ?: return result.error("ARG", "packageName required", null)
                    result.success(checkPackage(packageName))
                }
                "checkPermission" -> {
                    val permission = call.argument<String>("permission")
                        ?: return result.error("ARG", "permission required", null)
                    // The boolean is wrapped in a map under "granted", not returned bare.
                    result.success(mapOf("granted" to isPermissionGranted(permission)))
                }
                "checkPermissionForPackage" -> {
                    val permission = call.argument<String>("permission")
                        ?: return result.error("ARG", "permission required", null)
                    // Both arguments are required. Permission is checked first, so when both are
                    // missing the error names "permission".
                    val packageName = call.argument<String>("packageName")
                        ?: return result.error("ARG", "packageName required", null)
                    result.success(mapOf("granted" to isPermissionGrantedForPackage(permission, packageName)))
                }
                "getDeviceInfo" ->
                    result.success(getDeviceInfo())
                "action_openAppDetailsSettings" -> {
                    // Falls back to this app's own package when no packageName argument is passed.
                    val packageName = call.argument<String>("packageName") ?: context.packageName
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
                    // NEW_TASK lets startActivity work when context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    // true only means startActivity returned. It says nothing about what the user
                    // then does on the settings screen.
                    result.success(true)
                }
                "action_openUsageAccessSettings" -> {
                    startSettingsIntent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    result.success(true)
                }
                "action_openAppNotificationSettings" -> {
                    // This screen receives the package through EXTRA_APP_PACKAGE rather than a
                    // "package:" URI.
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    result.success(true)
                }
                "action_openOverlaySettings" -> {
                    val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    result.success(true)
                }
                "action_openBatteryOptimizationSettings" -> {
                    // Opens the general exemption list. By contrast, the next branch opens a
                    // per-app request for this package.
                    startSettingsIntent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    result.success(true)
                }
                "action_requestIgnoreBatteryOptimization" -> {
                    // Targets this app's package through the "package:" URI. If no activity
                    // handles the intent, the exception reaches the outer catch.
                    val intent = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            Log.e(TAG, "onMethodCall(${call.method}) failed", e)
            result.error("SYSTEM_CHECK_ERROR", e.message, null)
        }
    }

    /**
     * Liegt [pkg] auf der PowerManager-Ausnahmeliste?
     */
    private fun isIgnoringBatteryOpt(pkg: String): Boolean {
        // Any failure, including a missing service, is reported as false, which looks the same as
        // "not exempt".
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(pkg)
        } catch (e: Exception) {
            Log.w(TAG, "isIgnoringBatteryOpt($pkg) failed: ${e.message}")
            false
        }
    }

    /**
     * Ist unsere App in der Hintergrundnutzung eingeschraenkt (API 28+)?
     * `false` auf API < 28, wo das Konzept nicht existiert.
     */
    private fun isBackgroundRestricted(): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Below API 28 the answer is always false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) am.isBackgroundRestricted else false
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Ist der Energiesparmodus aktiv?
     */
    private fun isPowerSaveMode(): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isPowerSaveMode
        } catch (_: Exception) {
            false
        }
    }

    /**
     * App-Standby-Bucket via UsageStatsManager (API 28+). `-1` auf API < 28.
     */
    private fun getStandbyBucket(pkg: String): Int {
        return try {
            // The early return leaves before the service lookup, so older devices get -1 without
            // touching UsageStatsManager.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return -1
            val usm = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            usm.appStandbyBucket
        } catch (_: Exception) {
            -1
        }
    }

    /**
     * Ist [pkg] installiert, und welche Version? `installed=false` bei NameNotFound.
     */
    private fun checkPackage(pkg: String): Map<String, Any?> {
        return try {
            val pi = context.packageManager.getPackageInfo(pkg, 0)
            // From API 28 the long version code is used; older devices widen the deprecated int
            // field.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pi.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pi.versionCode.toLong()
            }
            // Also reports whether the target package, not this app, is exempt from battery
            // optimisation.
            mapOf(
                "installed" to true,
                "versionName" to pi.versionName,
                "versionCode" to versionCode,
                "isIgnoringBatteryOptimizations" to isIgnoringBatteryOpt(pkg)
            )
        } catch (_: PackageManager.NameNotFoundException) {
            // The not-installed map carries the same four keys, with nulls, so Flutter can read
            // them the same way in both cases.
            mapOf(
                "installed" to false,
                "versionName" to null,
                "versionCode" to null,
                "isIgnoringBatteryOptimizations" to false
            )
        } catch (e: Exception) {
            Log.w(TAG, "checkPackage($pkg) failed: ${e.message}")
            // Other failures return a map with only "installed" and "error", so its keys differ
            // from both maps above.
            mapOf("installed" to false, "error" to e.message)
        }
    }

    /**
     * Ist [perm] fuer unsere App erteilt?
     */
    private fun isPermissionGranted(perm: String): Boolean {
        return try {
            // Anything other than PERMISSION_GRANTED, including an unknown permission name, gives
            // false.
            context.packageManager.checkPermission(perm, context.packageName) ==
                PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Ist [perm] fuer ein BELIEBIGES installiertes [pkg] erteilt?
     * Anders als [isPermissionGranted] wird nicht gegen die eigene App geprueft.
     */
    private fun isPermissionGrantedForPackage(perm: String, pkg: String): Boolean {
        return try {
            // Checks against the given package instead of context.packageName; failures also give
            // false.
            context.packageManager.checkPermission(perm, pkg) ==
                PackageManager.PERMISSION_GRANTED
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Geraeteinformationen (Hersteller, Marke, Modell, SDK-Level).
     */
    private fun getDeviceInfo(): Map<String, Any?> {
        // Declared nullable so each value can fall back to an empty string; the returned map never
        // holds null for these three keys.
        val manufacturer: String? = Build.MANUFACTURER
        val brand: String? = Build.BRAND
        val model: String? = Build.MODEL
        return mapOf(
            "manufacturer" to (manufacturer ?: ""),
            "brand" to (brand ?: ""),
            "model" to (model ?: ""),
            "sdkInt" to Build.VERSION.SDK_INT
        )
    }

    /**
     * Oeffnet eine parameterlose Systemeinstellungsseite.
     */
    private fun startSettingsIntent(action: String) {
        // Only suitable for settings actions that need no package URI or extra.
        val intent = Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    companion object {
        private const val TAG = "SystemCheck"
    }
}
