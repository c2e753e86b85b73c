/*
 * Bridges a Flutter method channel to six AIDL services of a SmartPOS API package on an Android
 * terminal. When an activity attaches, bindToServices asks Android to bind each service by intent
 * action and package. Each ServiceConnection then stores the typed interface in its nullable field
 * on connect and clears it on disconnect. onMethodCall sends each method name to a private
 * handler, which reads the matching field once and answers SERVICE_NOT_CONNECTED while it is still
 * null. Otherwise the handler turns Dart maps into the API's DTOs, calls the service and returns
 * plain maps, lists and strings, so calls made before the connection callbacks arrive fail at once
 * rather than wait.
 */
package x3000.online.worldline_smartpos_plugin

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import android.util.Log
import com.talnora.smartposapi.core.aidl.chipcardreader.IChipCardReaderService
import com.talnora.smartposapi.core.aidl.featurecheck.IFeatureCheckService
import com.talnora.smartposapi.core.aidl.nfc.INfcService
import com.talnora.smartposapi.core.aidl.printer.IPrinterService
import com.talnora.smartposapi.core.aidl.security.ISecurityService
import com.talnora.smartposapi.core.aidl.smartposinfo.ISmartPosInfoService
import com.talnora.smartposapi.core.dto.Apn
import com.talnora.smartposapi.core.dto.DeviceMode
import com.talnora.smartposapi.core.dto.Feature
import com.talnora.smartposapi.core.dto.ImageProperties
import com.talnora.smartposapi.core.dto.ImageSource
import com.talnora.smartposapi.core.dto.PrintBarcodeObject
import com.talnora.smartposapi.core.dto.PrintBarcodeProperties
import com.talnora.smartposapi.core.dto.PrintEmptyLines
import com.talnora.smartposapi.core.dto.PrintImageObject
import com.talnora.smartposapi.core.dto.PrintLeftRightObject
import com.talnora.smartposapi.core.dto.PrintLineObject
import com.talnora.smartposapi.core.dto.PrintLineProperties
import com.talnora.smartposapi.core.dto.PrintListOfLines
import com.talnora.smartposapi.core.dto.cardreader.MifareSectorRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * Flutter plugin that owns the channel, the six service connections and the context they are bound
 * with. Engine attach and detach control the channel, activity attach and detach control the
 * bindings, and the channel handler needs a live binding to do more than report
 * SERVICE_NOT_CONNECTED.
 */
class WorldlineSmartposPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {

  companion object {
    private const val TAG = "WorldlineSmartposPlugin"
    /**
     * Must match the channel name used on the Dart side, or no call reaches onMethodCall.
     */
    private const val CHANNEL_NAME = "worldline_smartpos_plugin"
    /**
     * Sent as the "version" extra on every bind intent in bindToServices.
     */
    private const val API_VERSION = "v1"
    /**
     * Set as the package on each bind intent, so each action is resolved only inside this package.
     */
    private const val DEFAULT_SMARTPOS_API_PACKAGE = "com.talnora.smartposapi.service"
  }

  /**
   * Created in onAttachedToEngine; onDetachedFromEngine reads it, so that callback must only run
   * after attach has set it.
   */
  private lateinit var channel: MethodChannel
  /**
   * Holds the application context after engine attach; activity attach and reattach replace it
   * with the activity, and engine detach sets it back to null. bindToServices and
   * unbindFromServices do nothing while it is null.
   */
  private var context: Context? = null

  // Bound service interfaces
  private var smartPosInfoService: ISmartPosInfoService? = null
  /**
   * Each field is non-null only between its connection's onServiceConnected and
   * onServiceDisconnected callbacks. Handlers copy the field into a local val once, so the null
   * check and the later calls all use the same reference even if a callback changes the field
   * meanwhile.
   */
  private var securityService: ISecurityService? = null
  private var printerService: IPrinterService? = null
  private var nfcReaderService: INfcService? = null
  private var chipCardReaderService: IChipCardReaderService? = null
  private var featureCheckService: IFeatureCheckService? = null


  // Service connection for SmartPosInfoService
  private val smartPosInfoConnection = object : ServiceConnection {
    // asInterface wraps the raw binder in the AIDL proxy for this interface, and every later
    // SmartPosInfo call goes through that proxy.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      smartPosInfoService = ISmartPosInfoService.Stub.asInterface(service)
      Log.i(TAG, "✓ SmartPosInfo service connected")
    }

    // Android calls this when the service's process goes away while the binding is still held; the
    // binding itself stays, and onServiceConnected can run again later and refill the field.
    override fun onServiceDisconnected(name: ComponentName?) {
      smartPosInfoService = null
      Log.d(TAG, "SmartPosInfo service disconnected")
    }
  }

  // Service connection for SecurityService
  private val securityConnection = object : ServiceConnection {
    // Same store-and-clear pattern as the SmartPosInfo connection, for the security interface.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      securityService = ISecurityService.Stub.asInterface(service)
      Log.d(TAG, "Security service connected")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      securityService = null
      Log.d(TAG, "Security service disconnected")
    }
  }

  // Service connection for PrinterService
  private val printerConnection = object : ServiceConnection {
    // Printer handlers check this field before every status, width or print call, so printing is
    // only possible after this callback has run.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      printerService = IPrinterService.Stub.asInterface(service)
      Log.i(TAG, "✓✓✓ Printer service CONNECTED and READY ✓✓✓")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      printerService = null
      Log.w(TAG, "⚠️ Printer service DISCONNECTED")
    }
  }

  // Service connection for NfcReaderService
  private val nfcReaderConnection = object : ServiceConnection {
    // Read by all five NFC handlers, including both Mifare sector calls.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      nfcReaderService = INfcService.Stub.asInterface(service)
      Log.d(TAG, "NFC Reader service connected")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      nfcReaderService = null
      Log.d(TAG, "NFC Reader service disconnected")
    }
  }

  // Service connection for ChipCardReaderService
  private val chipCardReaderConnection = object : ServiceConnection {
    // The chip card handlers, including open, APDU and close, share this one proxy.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      chipCardReaderService = IChipCardReaderService.Stub.asInterface(service)
      Log.d(TAG, "ChipCard Reader service connected")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      chipCardReaderService = null
      Log.d(TAG, "ChipCard Reader service disconnected")
    }
  }

  // Service connection for FeatureCheckService
  private val featureCheckConnection = object : ServiceConnection {
    // getAvailableFeatures and isFeatureAvailable depend on this field being set.
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
      featureCheckService = IFeatureCheckService.Stub.asInterface(service)
      Log.d(TAG, "Feature Check service connected")
    }

    override fun onServiceDisconnected(name: ComponentName?) {
      featureCheckService = null
      Log.d(TAG, "Feature Check service disconnected")
    }
  }


  /**
   * Registers this object as the channel handler. Services are not bound here, only once an
   * activity attaches, so calls that arrive before that answer SERVICE_NOT_CONNECTED.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, CHANNEL_NAME)
    channel.setMethodCallHandler(this)
    // The application context stored here is replaced by the activity in onAttachedToActivity
    // before any binding happens.
    context = flutterPluginBinding.applicationContext
  }

  /**
   * Routes one channel call to its handler; each path must answer the Result exactly once. Names
   * that are not listed go to notImplemented, which the Flutter side sees as a missing-plugin
   * error.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    try {
      // Dispatch is by exact method name string, so a renamed Dart call falls through to
      // notImplemented.
      when (call.method) {
        "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
        
        // SmartPosInfo Service methods
        "getSerialNumber" -> getSerialNumber(result)
        "getDeviceMode" -> getDeviceMode(result)
        "getFirmwareVersion" -> getFirmwareVersion(result)
        "getCPUStats" -> getCPUStats(result)
        "getMemoryStats" -> getMemoryStats(result)
        "getNetworkInfo" -> getNetworkInfo(result)
        "getSimData" -> getSimData(result)
        "getSimSlotIds" -> getSimSlotIds(result)
        "selectSimApn" -> selectSimApn(call, result)
        "deleteSimApn" -> deleteSimApn(call, result)
        "getBatteryStatus" -> getBatteryStatus(result)
        
        // Security Service methods
        "requestSupportedCiphers" -> requestSupportedCiphers(result)
        
        // Printer Service methods
        "printDocument" -> printDocument(call, result)
        "getExtendedStatusOfPrinter" -> getExtendedStatusOfPrinter(result)
        "getMaxCharactersPerLine" -> getMaxCharactersPerLine(call, result)
        
        // NFC Reader Service methods
        "readNfcUID" -> readNfcUID(result)
        "readNfcData" -> readNfcData(call, result)
        "writeNfcData" -> writeNfcData(call, result)
        "readMifareSectors" -> readMifareSectors(call, result)
        "writeMifareSectors" -> writeMifareSectors(call, result)
        
        // ChipCard Reader Service methods
        "openCardReader" -> openCardReader(call, result)
        "sendAPDU" -> sendAPDU(call, result)
        "closeCardReader" -> closeCardReader(result)
        "readChipCardUID" -> readChipCardUID(result)
        "readEidData" -> readEidData(call, result)
        
        // Feature Check Service methods
        "getAvailableFeatures" -> getAvailableFeatures(result)
        "isFeatureAvailable" -> isFeatureAvailable(call, result)
        
        else -> result.notImplemented()
      }
    } catch (e: Exception) {
      // The handlers catch their own service exceptions; this outer catch answers ERROR for
      // anything that still reaches dispatch.
      Log.e(TAG, "Error in method ${call.method}", e)
      result.error("ERROR", "Error executing ${call.method}: ${e.message}", null)
    }
  }

  // SmartPosInfo Service Implementations
  private fun getSerialNumber(result: Result) {
    // Each service handler below follows this shape: copy the field, answer SERVICE_NOT_CONNECTED
    // and return if it is null, then call the service inside try and turn an exception into code
    // ERROR with the exception's message.
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      // Kotlin property syntax for the interface's getter; the string is passed to Dart unchanged.
      val serialNumber = service.serialNumber
      result.success(serialNumber)
    } catch (e: Exception) {
      Log.e(TAG, "Error getting serial number", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getDeviceMode(result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      // Sent as the enum constant's name plus a boolean that compares it with PRODUCTION. For
      // example, PRODUCTION gives {"mode":"PRODUCTION","isProduction":true}, and any other
      // constant gives isProduction false.
      val deviceMode = service.deviceMode
      result.success(mapOf(
        "mode" to deviceMode.name,
        "isProduction" to (deviceMode == DeviceMode.PRODUCTION)
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error getting device mode", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getFirmwareVersion(result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      val version = service.firmwareVersion
      result.success(version)
    } catch (e: Exception) {
      Log.e(TAG, "Error getting firmware version", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getCPUStats(result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      // The three values are passed through as they are, so their types must be ones the Flutter
      // standard codec can encode.
      val cpuStats = service.cpuStats
      result.success(mapOf(
        "usage" to cpuStats.usage,
        "upTime" to cpuStats.upTime,
        "processes" to cpuStats.processes
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error getting CPU stats", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getMemoryStats(result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      val memoryStats = service.memoryStats
      // Each storage entry becomes its own map, with the unit enum sent by name. An empty storages
      // list gives {"storages": []}.
      val storages = memoryStats.storages.map { storage ->
        mapOf(
          "name" to storage.name,
          "total" to storage.total,
          "free" to storage.free,
          "used" to storage.used,
          "buffer" to storage.buffer,
          "cache" to storage.cache,
          "unit" to storage.unit.name
        )
      }
      result.success(mapOf("storages" to storages))
    } catch (e: Exception) {
      Log.e(TAG, "Error getting memory stats", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getNetworkInfo(result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      val networkInfo = service.networkInfo
      // Wi-Fi and Ethernet interfaces use the same four keys, so the Dart side can parse both
      // lists with one routine.
      val wifiList = networkInfo.wifi.map { info ->
        mapOf(
          "name" to info.name,
          "macAddress" to info.macAddress,
          "connected" to info.connected,
          "ipv4" to info.ipv4
        )
      }
      val ethernetList = networkInfo.ethernet.map { info ->
        mapOf(
          "name" to info.name,
          "macAddress" to info.macAddress,
          "connected" to info.connected,
          "ipv4" to info.ipv4
        )
      }
      // activeNetwork may be null; the outer map then holds null under "activeNetwork" rather than
      // leaving the key out.
      val activeNetwork = networkInfo.activeNetwork?.let { active ->
        mapOf(
          "ssid" to active.ssid,
          "interfaceName" to active.interfaceName,
          "ipv4" to active.ipv4,
          "subnetMask" to active.subnetMask,
          "gateway" to active.gateway,
          "macAddress" to active.macAddress
        )
      }
      result.success(mapOf(
        "wifi" to wifiList,
        "ethernet" to ethernetList,
        "activeNetwork" to activeNetwork
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error getting network info", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getSimData(result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      // A null list from the service becomes an empty list, so Dart always receives a list. Each
      // SIM entry carries its slot, IMEI and every APN field, including the password, exactly as
      // the service returns them.
      val simDataList = service.simData
      val simList = simDataList?.map { simData ->
        val apnsList = simData.apns.map { apn ->
          mapOf(
            "carrierName" to apn.carrierName,
            "apnName" to apn.apnName,
            "apnUsername" to apn.apnUsername,
            "apnPassword" to apn.apnPassword,
            "serverAddress" to apn.serverAddress,
            "authenticationType" to apn.authenticationType,
            "apnType" to apn.apnType,
            "countryCodes" to apn.countryCodes,
            "mobileNetworkCodes" to apn.mobileNetworkCodes
          )
        }
        mapOf(
          "slotId" to simData.slotId,
          "imei" to simData.imei,
          "apns" to apnsList
        )
      } ?: emptyList()
      result.success(simList)
    } catch (e: Exception) {
      Log.e(TAG, "Error getting SIM data", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getSimSlotIds(result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      // The slot IDs returned here are the values selectSimApn and deleteSimApn expect as
      // "slotId".
      val slotIds = service.simSlotIds
      result.success(slotIds)
    } catch (e: Exception) {
      Log.e(TAG, "Error getting SIM slot IDs", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun selectSimApn(call: MethodCall, result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      // slotId is optional on the channel; null is passed to the service as it is.
      val slotId = call.argument<String>("slotId")
      // run is inlined, so this return leaves selectSimApn itself after the error is answered and
      // no further Result call is made.
      val apnMap = call.argument<Map<String, Any>>("apn") ?: run {
        result.error("INVALID_ARGUMENTS", "APN data is required", null)
        return
      }
      // Each of the nine fields becomes an empty string when it is missing or not a String. For
      // example, {"apnName":"internet"} gives an Apn with apnName "internet" and the other eight
      // fields empty.
      val apn = Apn(
        carrierName = apnMap["carrierName"] as? String ?: "",
        apnName = apnMap["apnName"] as? String ?: "",
        apnUsername = apnMap["apnUsername"] as? String ?: "",
        apnPassword = apnMap["apnPassword"] as? String ?: "",
        serverAddress = apnMap["serverAddress"] as? String ?: "",
        authenticationType = apnMap["authenticationType"] as? String ?: "",
        apnType = apnMap["apnType"] as? String ?: "",
        countryCodes = apnMap["countryCodes"] as? String ?: "",
        mobileNetworkCodes = apnMap["mobileNetworkCodes"] as? String ?: ""
      )
      // The status enum is sent back by name inside a one-entry map.
      val status = service.selectSimApn(slotId, apn)
      result.success(mapOf("status" to status.name))
    } catch (e: Exception) {
      Log.e(TAG, "Error selecting SIM APN", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun deleteSimApn(call: MethodCall, result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      // Reads slotId and the required APN map exactly as selectSimApn does.
      val slotId = call.argument<String>("slotId")
      val apnMap = call.argument<Map<String, Any>>("apn") ?: run {
        result.error("INVALID_ARGUMENTS", "APN data is required", null)
        return
      }
      // Built with the same defaults as in selectSimApn, so the Dart side must send the fields
      // that identify the APN to delete.
      val apn = Apn(
        carrierName = apnMap["carrierName"] as? String ?: "",
        apnName = apnMap["apnName"] as? String ?: "",
        apnUsername = apnMap["apnUsername"] as? String ?: "",
        apnPassword = apnMap["apnPassword"] as? String ?: "",
        serverAddress = apnMap["serverAddress"] as? String ?: "",
        authenticationType = apnMap["authenticationType"] as? String ?: "",
        apnType = apnMap["apnType"] as? String ?: "",
        countryCodes = apnMap["countryCodes"] as? String ?: "",
        mobileNetworkCodes = apnMap["mobileNetworkCodes"] as? String ?: ""
      )
      // Only the service's status name is returned; the APN list is not sent back.
      val status = service.deleteSimApn(slotId, apn)
      result.success(mapOf("status" to status.name))
    } catch (e: Exception) {
      Log.e(TAG, "Error deleting SIM APN", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getBatteryStatus(result: Result) {
    val service = smartPosInfoService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "SmartPosInfo service not connected", null)
      return
    }
    try {
      val batteryStatus = service.batteryStatus
      // The keys are renamed for Dart: percent is sent as "level" and charging as "isCharging".
      result.success(mapOf(
        "level" to batteryStatus.percent,
        "isCharging" to batteryStatus.charging
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error getting battery status", e)
      result.error("ERROR", e.message, null)
    }
  }

  // Security Service Implementations
  private fun requestSupportedCiphers(result: Result) {
    val service = securityService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "Security service not connected", null)
      return
    }
    try {
      // The cipher list is returned as the service gives it.
      val ciphers = service.requestSupportedCiphers()
      result.success(ciphers)
    } catch (e: Exception) {
      Log.e(TAG, "Error requesting supported ciphers", e)
      result.error("ERROR", e.message, null)
    }
  }


  // Printer Service Implementations
  private fun getExtendedStatusOfPrinter(result: Result) {
    Log.i(TAG, "====== GET PRINTER STATUS ======")
    val service = printerService
    if (service == null) {
      Log.e(TAG, "❌ Printer service NOT connected!")
      result.error("SERVICE_NOT_CONNECTED", "Printer service not connected", null)
      return
    }
    Log.i(TAG, "✓ Printer service is connected")
    try {
      // Both the status enum name and its numeric code are logged and then returned.
      val extendedStatus = service.extendedStatusOfPrinter
      Log.i(TAG, "Printer Status: ${extendedStatus.status.name}")
      Log.i(TAG, "Printer Status Code: ${extendedStatus.statusCode}")
      result.success(mapOf(
        "status" to extendedStatus.status.name,
        "statusCode" to extendedStatus.statusCode
      ))
      Log.i(TAG, "====== GET PRINTER STATUS SUCCESS ======")
    } catch (e: Exception) {
      Log.e(TAG, "❌ Error getting extended printer status", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun getMaxCharactersPerLine(call: MethodCall, result: Result) {
    val service = printerService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "Printer service not connected", null)
      return
    }
    try {
      // The map uses the same shape as a "LINE" entry in printDocument: "data" plus an optional
      // "printLineProperties" map.
      val printLineObjectMap = call.argument<Map<String, Any>>("printLineObject") ?: run {
        result.error("INVALID_ARGUMENTS", "PrintLineObject is required", null)
        return
      }
      
      // Extract properties map
      val propertiesMap = printLineObjectMap["printLineProperties"] as? Map<*, *>
      // Properties stay null when the map is absent, and each field is null when it is missing or
      // of another type. Dart integers outside the 32-bit range reach the plugin as Long, so as?
      // Int makes such a fontSize null.
      val properties = propertiesMap?.let {
        PrintLineProperties(
          fontSize = it["fontSize"] as? Int,
          typeface = it["typeface"] as? String,
          textAlignment = it["textAlignment"] as? String,
          isBold = it["isBold"] as? Boolean,
          isItalic = it["isItalic"] as? Boolean,
          isUnderline = it["isUnderline"] as? Boolean
        )
      }
      
      // Create PrintLineObject with separate parameters
      val printLineObject = PrintLineObject(
        data = (printLineObjectMap["data"] as? String) ?: "",
        printLineProperties = properties
      )
      // The count depends on both the text and its properties (size, typeface, style), so the Dart
      // side should pass the same properties it will print with.
      val maxChars = service.getMaxCharactersPerLine(printLineObject)
      result.success(maxChars)
    } catch (e: Exception) {
      Log.e(TAG, "Error getting max characters per line", e)
      result.error("ERROR", e.message, null)
    }
  }

  /**
   * Converts a list of typed maps from Dart into print DTOs and sends them in one printDocument
   * call, returning the printer's status and message.
   */
  private fun printDocument(call: MethodCall, result: Result) {
    Log.i(TAG, "====== PRINT DOCUMENT START ======")
    val service = printerService
    if (service == null) {
      Log.e(TAG, "❌ Printer service NOT connected!")
      result.error("SERVICE_NOT_CONNECTED", "Printer service not connected", null)
      return
    }
    Log.i(TAG, "✓ Printer service connected")
    try {
      // The "document" argument is required; when it is missing, INVALID_ARGUMENTS is answered and
      // nothing is sent to the printer.
      val printObjectsList = call.argument<List<Map<String, Any>>>("document") ?: run {
        Log.e(TAG, "❌ Document data is NULL!")
        result.error("INVALID_ARGUMENTS", "Document data is required", null)
        return
      }
      Log.i(TAG, "✓ Document has ${printObjectsList.size} print objects")
      
      // Each entry's "type" chooses its DTO. Entries with an unknown or missing type, or without
      // their required nested maps, become null and are removed by filterNotNull. For example,
      // three entries where one has type "FOO" send two objects, and the log below shows 2.
      val printObjects = printObjectsList.mapIndexed { index, objMap ->
        val type = objMap["type"] as? String
        Log.d(TAG, "Processing object $index: type=$type")
        when (type) {
          "LIST_OF_LINES" -> {
            // A missing "listOfLines" gives an empty PrintListOfLines rather than dropping the
            // entry.
            val linesList = objMap["listOfLines"] as? List<Map<String, Any>> ?: emptyList()
            // Every line is built like a single "LINE" entry, with its properties nested under
            // "printLineProperties".
            val lines = linesList.map { lineMap ->
              // Extract properties map
              val propertiesMap = lineMap["printLineProperties"] as? Map<*, *>
              val properties = propertiesMap?.let {
                PrintLineProperties(
                  fontSize = it["fontSize"] as? Int,
                  typeface = it["typeface"] as? String,
                  textAlignment = it["textAlignment"] as? String,
                  isBold = it["isBold"] as? Boolean,
                  isItalic = it["isItalic"] as? Boolean,
                  isUnderline = it["isUnderline"] as? Boolean
                )
              }
              
              PrintLineObject(
                data = (lineMap["data"] as? String) ?: "",
                printLineProperties = properties
              )
            }
            PrintListOfLines(lines)
          }
          "LEFT_RIGHT" -> {
            // Both the left and the right maps are required; if either is missing, the whole entry
            // is dropped.
            val leftMap = objMap["printLineObjectLeft"] as? Map<String, Any> ?: return@mapIndexed null
            val rightMap = objMap["printLineObjectRight"] as? Map<String, Any> ?: return@mapIndexed null
            
            // Extract properties for left side
            val leftPropsMap = leftMap["printLineProperties"] as? Map<*, *>
            val leftProperties = leftPropsMap?.let {
              PrintLineProperties(
                fontSize = it["fontSize"] as? Int,
                typeface = it["typeface"] as? String,
                textAlignment = it["textAlignment"] as? String,
                isBold = it["isBold"] as? Boolean,
                isItalic = it["isItalic"] as? Boolean,
                isUnderline = it["isUnderline"] as? Boolean
              )
            }
            
            // The data defaults to an empty string, so a side without text still takes part in the
            // left/right layout.
            val leftObj = PrintLineObject(
              data = (leftMap["data"] as? String) ?: "",
              printLineProperties = leftProperties
            )
            
            // Extract properties for right side
            val rightPropsMap = rightMap["printLineProperties"] as? Map<*, *>
            val rightProperties = rightPropsMap?.let {
              PrintLineProperties(
                fontSize = it["fontSize"] as? Int,
                typeface = it["typeface"] as? String,
                textAlignment = it["textAlignment"] as? String,
                isBold = it["isBold"] as? Boolean,
                isItalic = it["isItalic"] as? Boolean,
                isUnderline = it["isUnderline"] as? Boolean
              )
            }
            
            val rightObj = PrintLineObject(
              data = (rightMap["data"] as? String) ?: "",
              printLineProperties = rightProperties
            )
            
            PrintLeftRightObject(leftObj, rightObj)
          }
          "LINE" -> {
            Log.d(TAG, "  → Creating LINE object")
            // Unlike the list form, a LINE entry keeps "data" and "printLineProperties" directly
            // on the entry map.
            val propertiesMap = objMap["printLineProperties"] as? Map<*, *>
            val properties = propertiesMap?.let {
              PrintLineProperties(
                fontSize = it["fontSize"] as? Int,
                typeface = it["typeface"] as? String,
                textAlignment = it["textAlignment"] as? String,
                isBold = it["isBold"] as? Boolean,
                isItalic = it["isItalic"] as? Boolean,
                isUnderline = it["isUnderline"] as? Boolean
              )
            }
            
            PrintLineObject(
              data = (objMap["data"] as? String) ?: "",
              printLineProperties = properties
            )
          }
          "IMAGE" -> {
            // Only imageSource is required; without it the entry is dropped. imageProperties is
            // optional.
            val imageSourceMap = objMap["imageSource"] as? Map<String, Any>
            val imagePropsMap = objMap["imageProperties"] as? Map<String, Any>
            if (imageSourceMap != null) {
              // Any of the three source fields may be null; a byte list element that is not a
              // Number throws, and the whole print call then answers ERROR.
              val imageSource = ImageSource(
                imagePath = imageSourceMap["imagePath"] as? String,
                imageContentProviderUrl = imageSourceMap["imageContentProviderUrl"] as? String,
                // Image bytes arrive from Dart as a list of numbers
                imageByteArray = (imageSourceMap["imageByteArray"] as? List<*>)?.map { (it as Number).toByte() }?.toByteArray()
              )
              // Missing properties stay null as a whole. When the map exists, each absent size
              // defaults to 200 and each start position to 0; for example, {"imageWidth":384}
              // gives width 384, height 200, canvas 200, origin (0,0).
              val imageProperties = imagePropsMap?.let {
                ImageProperties(
                  canvasHeight = (it["canvasHeight"] as? Int) ?: 200,
                  imageWidth = (it["imageWidth"] as? Int) ?: 200,
                  imageHeight = (it["imageHeight"] as? Int) ?: 200,
                  startDrawPositionX = (it["startDrawPositionX"] as? Int) ?: 0,
                  startDrawPositionY = (it["startDrawPositionY"] as? Int) ?: 0
                )
              }
              PrintImageObject(imageSource, imageProperties)
            } else null
          }
          "EMPTY_LINES" -> {
            // Defaults to one empty line of height 20, so {"type":"EMPTY_LINES"} alone feeds 20
            // units of blank space.
            PrintEmptyLines(
              amountOfEmptyLines = (objMap["amountOfEmptyLines"] as? Int) ?: 1,
              lineHeight = (objMap["lineHeight"] as? Int) ?: 20
            )
          }
          "BARCODE" -> {
            val propertiesMap = objMap["printBarcodeProperties"] as? Map<*, *>
            // Same rule as image properties: a missing map gives null, and a present map fills
            // gaps with canvas 100, width 200, height 80 and origin (0,0).
            val properties = propertiesMap?.let {
              PrintBarcodeProperties(
                canvasHeight = (it["canvasHeight"] as? Int) ?: 100,
                barcodeWidth = (it["barcodeWidth"] as? Int) ?: 200,
                barcodeHeight = (it["barcodeHeight"] as? Int) ?: 80,
                startDrawPositionX = (it["startDrawPositionX"] as? Int) ?: 0,
                startDrawPositionY = (it["startDrawPositionY"] as? Int) ?: 0
              )
            }
            // Without "barcodeFormat" the format string is "QR_CODE"; without "contents" an empty
            // string is encoded.
            PrintBarcodeObject(
              contents = (objMap["contents"] as? String) ?: "",
              barcodeFormat = (objMap["barcodeFormat"] as? String) ?: "QR_CODE",
              printBarcodeProperties = properties
            )
          }
          else -> null
        }
      }.filterNotNull()
      
      Log.i(TAG, "✓ Built ${printObjects.size} print objects successfully")
      Log.i(TAG, "Sending to printer service...")
      
      // The full filtered list goes to the service in one call, so the objects print in the order
      // Dart sent them.
      val printResult = service.printDocument(printObjects)
      
      Log.i(TAG, "Print result status: ${printResult.status}")
      Log.i(TAG, "Print result message: ${printResult.message}")
      
      // Status is sent using toString rather than name, unlike the other handlers.
      result.success(mapOf(
        "status" to printResult.status.toString(),
        "message" to printResult.message
      ))
      Log.i(TAG, "====== PRINT DOCUMENT SUCCESS ======")
    } catch (e: Exception) {
      // A failure anywhere, whether in map conversion or in the service call, ends here and
      // answers ERROR with the exception's message.
      val errorMsg = "❌❌❌ PRINT ERROR: ${e.message}"
      Log.e(TAG, errorMsg, e)
      Log.e(TAG, "Stack trace:", e)
      result.error("ERROR", e.message, null)
      Log.i(TAG, "====== PRINT DOCUMENT FAILED ======")
    }
  }

  // NFC Reader Service Implementations
  private fun readNfcUID(result: Result) {
    val service = nfcReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "NFC Reader service not connected", null)
      return
    }
    try {
      // status?.name sends null when the result carries no status, so Dart must allow a null
      // "status".
      val cardReadResult = service.readNfcUID()
      result.success(mapOf(
        "status" to cardReadResult.status?.name,
        "uid" to cardReadResult.uid,
        "nfcData" to cardReadResult.nfcData
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error reading NFC UID", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun readNfcData(call: MethodCall, result: Result) {
    val service = nfcReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "NFC Reader service not connected", null)
      return
    }
    try {
      // The auth string is optional and is passed to the service as it is, including null.
      val auth = call.argument<String>("auth")
      val cardReadResult = service.readNfcData(auth)
      result.success(mapOf(
        "status" to cardReadResult.status?.name,
        "uid" to cardReadResult.uid,
        "nfcData" to cardReadResult.nfcData
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error reading NFC data", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun writeNfcData(call: MethodCall, result: Result) {
    val service = nfcReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "NFC Reader service not connected", null)
      return
    }
    try {
      val auth = call.argument<String>("auth")
      // Both the auth and the data strings are passed through unchecked; the service decides what
      // an absent value means.
      val data = call.argument<String>("data")
      val cardReadResult = service.writeNfcData(auth, data)
      result.success(mapOf(
        "status" to cardReadResult.status?.name,
        "uid" to cardReadResult.uid,
        "nfcData" to cardReadResult.nfcData
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error writing NFC data", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun readMifareSectors(call: MethodCall, result: Result) {
    val service = nfcReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "NFC Reader service not connected", null)
      return
    }
    try {
      // The helper has already answered INVALID_ARGUMENTS when it returns null, so this return
      // ends the handler without a second Result call.
      val request = mifareSectorRequest(call, result) ?: return
      val cardReadResult = service.readMifareSectors(request)
      // The read result is sent under "data", while writeMifareSectors and the other card calls
      // use "nfcData".
      result.success(mapOf(
        "status" to cardReadResult.status?.name,
        "uid" to cardReadResult.uid,
        "data" to cardReadResult.data
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error reading Mifare sectors", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun writeMifareSectors(call: MethodCall, result: Result) {
    val service = nfcReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "NFC Reader service not connected", null)
      return
    }
    try {
      val request = mifareSectorRequest(call, result) ?: return
      // The write uses the same request builder as the read, so each sector's "data" holds the
      // text to write.
      val cardReadResult = service.writeMifareSectors(request)
      result.success(mapOf(
        "status" to cardReadResult.status?.name,
        "uid" to cardReadResult.uid,
        "nfcData" to cardReadResult.nfcData
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error writing Mifare sectors", e)
      result.error("ERROR", e.message, null)
    }
  }

  // Builds the MifareSectorRequest from the "mifareSectorRequest" map (keys named as the DTO's
  // fields); a missing map answers INVALID_ARGUMENTS and gives null.
  private fun mifareSectorRequest(call: MethodCall, result: Result): MifareSectorRequest? {
    val requestMap = call.argument<Map<String, Any>>("mifareSectorRequest") ?: run {
      result.error("INVALID_ARGUMENTS", "MifareSectorRequest is required", null)
      return null
    }
    // A missing or wrongly typed "sectors" value gives an empty sector list, not an error.
    val sectorsList = requestMap["sectors"] as? List<Map<String, Any>> ?: emptyList()
    return MifareSectorRequest(
      sectors = sectorsList.map {
        // Each sector's index defaults to -1, its key to an empty string and its data to null. For
        // example, {"index":4} gives Sector(4, "", null), and useKeyB defaults to false when it is
        // absent.
        MifareSectorRequest.Sector(
          index = it["index"] as? Int ?: -1,
          key = it["key"] as? String ?: "",
          data = it["data"] as? String
        )
      },
      useKeyB = requestMap["useKeyB"] as? Boolean ?: false
    )
  }

  // ChipCard Reader Service Implementations
  private fun readChipCardUID(result: Result) {
    val service = chipCardReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "ChipCard Reader service not connected", null)
      return
    }
    try {
      // The UID read goes through the chip card service, but the reply uses the same three keys as
      // the NFC reads.
      val cardReadResult = service.readUID()
      result.success(mapOf(
        "status" to cardReadResult.status?.name,
        "uid" to cardReadResult.uid,
        "nfcData" to cardReadResult.nfcData
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error reading chip card UID", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun readEidData(call: MethodCall, result: Result) {
    val service = chipCardReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "ChipCard Reader service not connected", null)
      return
    }
    try {
      val isoCountryCode = call.argument<String>("isoCountryCode")
      // When Dart sends no "isoCountryCode", "BE" is passed to the service.
      val cardReadResult = service.readEidData(isoCountryCode ?: "BE")
      result.success(mapOf(
        "status" to cardReadResult.status?.name,
        "uid" to cardReadResult.uid,
        "nfcData" to cardReadResult.nfcData
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error reading eID data", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun openCardReader(call: MethodCall, result: Result) {
    val service = chipCardReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "ChipCard Reader service not connected", null)
      return
    }
    try {
      val timeoutMillis = call.argument<Int>("timeout")
      // The Dart "timeout" is an Int in milliseconds that is widened to Long; without it the
      // reader waits 5000 ms.
      val cardOpenResult = service.openCardReader(timeoutMillis?.toLong() ?: 5000L)
      // The ATR comes back with the open status and is sent to Dart as the service returns it.
      result.success(mapOf(
        "status" to cardOpenResult.status.name,
        "atr" to cardOpenResult.atr
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error opening card reader", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun sendAPDU(call: MethodCall, result: Result) {
    val service = chipCardReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "ChipCard Reader service not connected", null)
      return
    }
    try {
      // The APDU is read as a ByteArray, which is how the Flutter codec delivers a Dart Uint8List.
      val apdu = call.argument<ByteArray>("apdu")
      // The response buffer defaults to 255, and the reader stays open after the reply unless
      // "closeAfterResponse" is true.
      val bufferSizeResponse = call.argument<Int>("bufferSize") ?: 255
      val closeAfterResponse = call.argument<Boolean>("closeAfterResponse") ?: false
      
      // The optional values are read first, but nothing is sent to the reader until the APDU is
      // known to be present.
      if (apdu == null) {
        result.error("INVALID_ARGUMENTS", "APDU data is required", null)
        return
      }
      
      val apduResponse = service.sendAPDU(
        apdu,
        bufferSizeResponse,
        closeAfterResponse
      )
      result.success(mapOf(
        "status" to apduResponse.status?.name,
        "responseData" to apduResponse.responseData
      ))
    } catch (e: Exception) {
      Log.e(TAG, "Error sending APDU", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun closeCardReader(result: Result) {
    val service = chipCardReaderService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "ChipCard Reader service not connected", null)
      return
    }
    try {
      service.closeCardReader()
      // The close call returns nothing here, so Dart gets true whenever it does not throw.
      result.success(true)
    } catch (e: Exception) {
      Log.e(TAG, "Error closing card reader", e)
      result.error("ERROR", e.message, null)
    }
  }

  // Feature Check Service Implementations
  private fun getAvailableFeatures(result: Result) {
    val service = featureCheckService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "Feature Check service not connected", null)
      return
    }
    try {
      val features = service.availableFeatures
      // Each feature is sent using toString; a null list from the service becomes an empty list.
      val featureNames = features?.map { feature -> feature.toString() } ?: emptyList()
      result.success(featureNames)
    } catch (e: Exception) {
      Log.e(TAG, "Error getting available features", e)
      result.error("ERROR", e.message, null)
    }
  }

  private fun isFeatureAvailable(call: MethodCall, result: Result) {
    val service = featureCheckService
    if (service == null) {
      result.error("SERVICE_NOT_CONNECTED", "Feature Check service not connected. Services may still be binding. Please retry in a moment.", null)
      return
    }
    try {
      val featureName = call.argument<String>("feature") ?: run {
        result.error("INVALID_ARGUMENTS", "Feature name is required", null)
        return
      }
      // valueOf needs the exact constant name, including case, and throws IllegalArgumentException
      // for anything else.
      val feature = Feature.valueOf(featureName)
      val isAvailable = service.isFeatureAvailable(feature)
      result.success(isAvailable)
    } catch (e: IllegalArgumentException) {
      // The feature argument is read again only to put the rejected name into the message. This
      // narrower catch has to come before the Exception catch, or the general one would take these
      // errors.
      result.error("INVALID_FEATURE", "Invalid feature name: ${call.argument<String>("feature")}", null)
    } catch (e: Exception) {
      Log.e(TAG, "Error checking feature availability", e)
      result.error("ERROR", e.message, null)
    }
  }

  // Helper function to bind to services using Intent approach
  private fun bindToServices() {
    // Without a context, nothing is bound and every handler keeps answering SERVICE_NOT_CONNECTED.
    val ctx = context ?: run {
      Log.e(TAG, "Cannot bind services: context is null")
      return
    }
    
    try {
      // Use the default package name for the SmartPOS API service
      val smartposPackage = DEFAULT_SMARTPOS_API_PACKAGE
      
      // The six bindings below differ only in intent action and connection object; each connection
      // fills its own field.
      Log.d(TAG, "Starting service binding with package: $smartposPackage")
      
      // SmartPosInfoService
      val smartPosInfoIntent = Intent("smartPosInfo")
      // Every intent carries the same "version" extra, API_VERSION.
      smartPosInfoIntent.putExtra("version", API_VERSION)
      // Setting the package makes the intent explicit enough for bindService, which does not
      // accept implicit service intents on current Android versions.
      smartPosInfoIntent.setPackage(smartposPackage)
      // BIND_AUTO_CREATE starts the service if it isn't running. The boolean only says the bind
      // request was accepted; the interface arrives later through onServiceConnected.
      val smartPosInfoBound = ctx.bindService(smartPosInfoIntent, smartPosInfoConnection, Context.BIND_AUTO_CREATE)
      Log.d(TAG, "SmartPOS Info Service binding initiated: $smartPosInfoBound")
      
      // SecurityService
      val securityIntent = Intent("security")
      securityIntent.putExtra("version", API_VERSION)
      securityIntent.setPackage(smartposPackage)
      // The return value is not checked here; a bind that fails only shows up as the security
      // field staying null.
      ctx.bindService(securityIntent, securityConnection, Context.BIND_AUTO_CREATE)
      
      // PrinterService
      val printerIntent = Intent("printer")
      printerIntent.putExtra("version", API_VERSION)
      printerIntent.setPackage(smartposPackage)
      // The printer bind result is logged at info level, since print calls depend on this binding.
      val printerBound = ctx.bindService(printerIntent, printerConnection, Context.BIND_AUTO_CREATE)
      Log.i(TAG, ">>> Printer Service binding initiated: $printerBound (action=printer)")
      
      // NfcReaderService
      val nfcIntent = Intent("nfc")
      nfcIntent.putExtra("version", API_VERSION)
      nfcIntent.setPackage(smartposPackage)
      ctx.bindService(nfcIntent, nfcReaderConnection, Context.BIND_AUTO_CREATE)
      
      // ChipCardReaderService
      val chipCardIntent = Intent("chipCardReader")
      chipCardIntent.putExtra("version", API_VERSION)
      chipCardIntent.setPackage(smartposPackage)
      ctx.bindService(chipCardIntent, chipCardReaderConnection, Context.BIND_AUTO_CREATE)
      
      // FeatureCheckService
      val featureCheckIntent = Intent("featureCheck")
      featureCheckIntent.putExtra("version", API_VERSION)
      featureCheckIntent.setPackage(smartposPackage)
      ctx.bindService(featureCheckIntent, featureCheckConnection, Context.BIND_AUTO_CREATE)
      
      Log.d(TAG, "All services bound successfully")
    } catch (e: Exception) {
      // An exception from any bindService call ends the sequence, so services later in the list
      // are not asked to bind.
      Log.e(TAG, "Error binding services", e)
    }
  }

  // Helper function to unbind from services
  private fun unbindFromServices() {
    // With no context there is nothing to unbind from.
    val ctx = context ?: return
    // All six unbinds run in sequence inside one try, in the same order as the binds.
    try {
      ctx.unbindService(smartPosInfoConnection)
      ctx.unbindService(securityConnection)
      ctx.unbindService(printerConnection)
      ctx.unbindService(nfcReaderConnection)
      ctx.unbindService(chipCardReaderConnection)
      ctx.unbindService(featureCheckConnection)
      Log.d(TAG, "All services unbound successfully")
    } catch (e: Exception) {
      Log.e(TAG, "Error unbinding services", e)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The handler is removed first, so no new channel call reaches a service that is being
    // unbound.
    channel.setMethodCallHandler(null)
    unbindFromServices()
    // Clearing the context makes later bind or unbind calls return without doing anything.
    context = null
  }

  // ActivityAware methods
  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // Binding uses the activity as the context, so the bindings are tied to this activity rather
    // than to the application.
    context = binding.activity
    bindToServices()
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // The bindings belong to the activity that goes away, so they are released with it
    unbindFromServices()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // The services are bound again with the new activity, as in onAttachedToActivity.
    context = binding.activity
    // The service fields are refilled only when the new connection callbacks arrive, so calls made
    // right after reattach can still answer SERVICE_NOT_CONNECTED.
    bindToServices()
  }

  /**
   * Releases all six bindings when the activity goes away for good; a later onAttachedToActivity
   * binds them again.
   */
  override fun onDetachedFromActivity() {
    unbindFromServices()
  }
}
