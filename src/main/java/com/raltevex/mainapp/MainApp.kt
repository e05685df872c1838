/*
 * Sets up the application process. On creation it installs a bundled serif typeface, configures
 * crash reporting, wires the event bus and router, seeds settings, sends the first settings and
 * battery thresholds as bus messages, picks an audio profile and creates a notification channel.
 * Device callbacks from the Gaia layer pass through this object to whichever listener sits in
 * stateListener. Settings changes arrive through onSharedPreferenceChanged and become SCO starts
 * or stops, bus messages or location priority updates. startServices reads settings and the static
 * instance, so it must run after onCreate.
 */
package com.raltevex.mainapp

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHeadset
import android.content.Context
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import appcontext.ContextProvider
import app.bluetooth.AudioFocusManager
import app.bluetooth.BluetoothRunnable
import app.bluetooth.CallController
import app.bluetooth.InfoFetchTask
import app.bluetooth.LocationReporter
import app.bluetooth.NotificationChannels
import app.bluetooth.ProfileThresholds
import app.bluetooth.ScoController
import app.bluetooth.SettingsStore
import app.bluetooth.VibrationPatterns
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.raltevex.activity.DualMikeSettingsActivity
import com.raltevex.gaia.GaiaLayer
import com.raltevex.mainapp.push.PushMessageService
import app.sync.BluetoothButtonReceiver
import app.settings.ui.DualMikeSettingsListener
import app.messaging.EventBus
import app.events.EventRouter
import app.group.GroupManager
import org.acra.ACRA
import org.acra.data.StringFormat
import org.acra.sender.HttpSender
import org.json.JSONException
import org.json.JSONObject
import org.acra.config.CoreConfigurationBuilder
import org.acra.config.HttpSenderConfigurationBuilder
import app.scheduling.Constants
import java.util.Locale
import java.util.UUID

/**
 * Acts as its own DualMikeSettingsListener so the Gaia layer can report to the app. Each call is
 * relayed to stateListener when one is set; with none set, the events are dropped.
 */
class MainApp : Application(), SharedPreferences.OnSharedPreferenceChangeListener, DualMikeSettingsListener {

    /**
     * Receives the relayed device events. Null means nobody is listening, and each forwarding
     * method then does nothing.
     */
    @JvmField
    var stateListener: DualMikeSettingsListener? = null
    /**
     * Assigned in onCreate. Reading it earlier, for instance through rememberHeadset, throws
     * because it is lateinit.
     */
    lateinit var settings: SettingsStore
    /**
     * Created at most once by startLocationUpdates and kept so later priority changes can reuse
     * it.
     */
    var locationReporter: LocationReporter? = null
    /**
     * Replaced on every refreshGaiaLayer call and left null when Bluetooth permissions are
     * missing. That is why every use goes through a null check or isGaiaConnected.
     */
    @JvmField
    var gaiaLayer: GaiaLayer? = null
    @JvmField
    var notificationManager: NotificationManager? = null

    @JvmField
    var mode = 0
    /**
     * Gates all location work: startLocationUpdates and updateLocationInterval do nothing while
     * this is zero or negative.
     */
    @JvmField
    var locationPriority = 0
    /**
     * uploadContacts starts a fetch task only while this is true.
     */
    @JvmField
    var contactUploadEnabled = false
    @JvmField
    var gaiaEnabled = false

    @JvmField
    var contactsOpen = false
    @JvmField
    var mainScreenCreated = false
    @JvmField
    var phoneCallActive = false
    @JvmField
    var pendingGroupId = 0

    /**
     * True only when a Gaia layer exists and reports slot 1 connected; a null layer gives false.
     */
    val isGaiaConnected: Boolean
        get() = gaiaLayer?.isSlotConnected(1) ?: false

    /**
     * Reads the layer's readyFlag only after slot 1 is confirmed connected, otherwise returns
     * false.
     */
    val isGaiaReady: Boolean
        get() = if (isGaiaConnected && gaiaLayer!!.isSlotConnected(1)) gaiaLayer!!.readyFlag else false

    /**
     * Up to Android 9 the telephony device id is returned directly. From Android 10 on, a random
     * UUID is generated on first use and stored under device_id_android_10, and later calls return
     * that stored value.
     */
    val uniqueDeviceId: String?
        get() {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                return tm.deviceId
            }
            val prefs = SettingsStore(this).preferences
            var id: String? = prefs.getString("device_id_android_10", null)
            if (id == null) {
                id = UUID.randomUUID().toString()
                // commit writes synchronously, so a second call made right after this one reads
                // the same id back.
                prefs.edit().putString("device_id_android_10", id).commit()
            }
            return id
        }

    /**
     * Builds one semicolon-separated line, for example Android;13;Maker;Model;2.1;42;DE, which
     * sendDeviceInfo sends as modelinfo.
     */
    val clientInfo: String
        get() {
            var version: String? = "0.0"
            // A stored default_locale takes priority; the SIM country is read only when no locale
            // is saved.
            var country: String? = settings.preferences.getString("default_locale", null)

            if (country == null) {
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                // The SIM country code is upper-cased, so us becomes US.
                country = tm.simCountryIso.uppercase(Locale.getDefault())
            }

            // If the package lookup fails, version stays 0.0 and build stays 0, and the line is
            // still built.
            var build = 0
            try {
                version = packageManager.getPackageInfo(packageName, 0).versionName
                build = packageManager.getPackageInfo(packageName, 0).versionCode
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            // Platform;OS version;Manufacturer;Model;Version name;Version code;Country
            return String.format("%s;%s;%s;%s;%s;%d;%s", "Android", Build.VERSION.RELEASE,
                    Build.MANUFACTURER, Build.MODEL, version, build, country)
        }

    /**
     * Both locks are created lazily by acquireLocks and reused on later calls.
     */
    var wifiLock: WifiManager.WifiLock? = null
    var wakeLock: PowerManager.WakeLock? = null
    @JvmField
    val handler = Handler()
    /**
     * Posted when status turns on, posted with a 3 second delay after a phone call ends, and
     * removed when status turns off.
     */
    val playbackCheck = BluetoothRunnable(0)
    val eventRouter = EventRouter(this, 14)
    val phoneReceiver = BluetoothButtonReceiver(this, 4)


    /**
     * This method and the ones below pass each event on unchanged to stateListener.
     */
    override fun notifyDevicesChanged() {
        if (stateListener != null) stateListener!!.notifyDevicesChanged()
    }

    override fun onConnectFailed(name: String?) {
        if (stateListener != null) stateListener!!.onConnectFailed(name)
    }

    override fun onSlotConnectionChanged(type: Int, connected: Boolean) {
        if (stateListener != null) stateListener!!.onSlotConnectionChanged(type, connected)

    }

    override fun onBatteryLevel(percent: Int) {
        if (stateListener != null) stateListener!!.onBatteryLevel(percent)
    }

    override fun onSerialNumber(serial: String?) {
        if (stateListener != null) stateListener!!.onSerialNumber(serial)
    }

    override fun onReadyFlag(ready: Boolean) {
        if (stateListener != null) stateListener!!.onReadyFlag(ready)
    }

    /**
     * Tears down any existing layer before building a new one: its receiver is unregistered, with
     * any exception ignored, and its slots are closed. A new layer is made and starts scanning
     * only when both connect and scan permission are granted, or the OS is older than Android 12.
     * Otherwise gaiaLayer stays null.
     */
    fun refreshGaiaLayer() {
        if (gaiaLayer != null) {
            try {
                gaiaLayer!!.context.unregisterReceiver(gaiaLayer)
            } catch (e: Exception) {
                // ignore
            }

            gaiaLayer!!.closeSlots(0)
        }

        gaiaLayer = null

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            if (hasScanPermission()) {
                gaiaLayer = GaiaLayer(this)
                gaiaLayer!!.app = this
                gaiaLayer!!.startScan(false, -1L, true)
            }
        }
    }

    /**
     * Below Android 12 there is no runtime scan permission to check, so true is returned.
     */
    fun hasScanPermission(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            true
        } else ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
    }

    fun startServices() {
        ContextProvider.attach(this)

        PushMessageService.registerToken(null)

        // Reads settings, which is why onCreate has to run before this method.
        settings.reportPttMode()

        rememberHeadset(null)

        // The echo message always carries group id 1 and the echo_hq flag, which defaults to true.
        // A JSON error skips only this message, and the rest of startup goes on.
        val json = JSONObject()
        try {
            json.put("groupid", 1L)
            json.put("hq", instance.settings.preferences.getBoolean("echo_hq", true))
            EventBus.getInstance().send(8911, 0, 0, json.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        startLocationUpdates()

        val scoFilter = IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
        val cnFilter = IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)

        val a2dpFilter = IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        val offFilter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)

        // All four Bluetooth and SCO broadcasts go to the same receiver of the shared
        // ScoController.
        val controller = ScoController.getInstance()
        Constants.registerReceiver(this, controller.bluetoothReceiver, cnFilter)
        Constants.registerReceiver(this, controller.bluetoothReceiver, a2dpFilter)
        Constants.registerReceiver(this, controller.bluetoothReceiver, scoFilter)
        Constants.registerReceiver(this, controller.bluetoothReceiver, offFilter)

        val filter = IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
        Constants.registerReceiver(this, phoneReceiver, filter)

        // acquireLocks skips any lock that is already held, so calling startServices again does
        // not acquire the locks twice.
        acquireLocks()
    }

    /**
     * Each lock is created once and acquired only when it is not already held. Repeated calls
     * therefore neither create a second lock nor stack acquisitions.
     */
    fun acquireLocks() {
        if (wifiLock == null) {
            val wm = getSystemService(Context.WIFI_SERVICE) as WifiManager
            // High-performance Wi-Fi mode keeps the radio out of power save while the lock is
            // held.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "BTTALK_WIFI_LOCK")
        }

        if (!wifiLock!!.isHeld) {
            wifiLock!!.acquire()
        }

        if (wakeLock == null) {
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // A partial wake lock keeps the CPU running even when the screen turns off.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "BTTALK_CPU_LOCK")
        }

        if (!wakeLock!!.isHeld) {
            wakeLock!!.acquire()
        }
    }

    fun startLocationUpdates() {
        // Location is only started when locationPriority is positive. A reporter is created once
        // and reused on later calls.
        if (locationPriority > 0) {
            if (locationReporter == null) {
                val reporter = LocationReporter()

                // Without Play services the reporter is still stored and asked for updates, but it
                // has no request or client.
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
                    val locationRequest = LocationRequest.create()
                    // Updates are requested every 10000 ms, which is every 10 seconds.
                    locationRequest.interval = 10000L
                    reporter.locationRequest = locationRequest


                    // With Play services, the priority is set here from the location mode setting,
                    // default 2. The updateLocationInterval call below then sees the same value
                    // and does nothing.
                    reporter.priority = instance.settings.preferences.getInt(SettingsStore.locationModeKey, 2)

                    val apiClient = GoogleApiClient.Builder(this)
                            .addApi(LocationServices.API)
                            .addConnectionCallbacks(reporter)
                            .addOnConnectionFailedListener(reporter).build()
                    reporter.apiClient = apiClient
                    // connect is asynchronous. The reporter learns the result because it was added
                    // as both the connection and the failure listener.
                    apiClient.connect()
                }

                locationReporter = reporter
                reporter.app = this
                reporter.enabled = true
                reporter.requestUpdates()
            }

            // Applies the stored priority, default 2, which only takes effect if it differs from
            // the reporter's current priority.
            updateLocationInterval(settings.preferences.getInt(SettingsStore.locationModeKey, 2))
        }
    }

    fun uploadContacts() {
        if (contactUploadEnabled) {
            val task = InfoFetchTask(this)
            task.execute()
        }
    }

    fun sendLanguage(language: Int) {
        // The language goes to the dual mike slot when slot 1 is connected, otherwise to the dual
        // headset slot on slot 4. The value is cached in intSettingValues either way.
        if (isGaiaConnected || gaiaLayer != null && gaiaLayer!!.isSlotConnected(4)) {
            gaiaLayer!!.intSettingValues.put(3846, language)

            // Only the low 8 bits of language are sent; for example 300 becomes 44.
            val data = byteArrayOf(language.toByte())
            // Slot 1 is preferred when both slots are connected.
            if (gaiaLayer!!.isSlotConnected(1)) {
                gaiaLayer!!.dualMikeSlot.send(3846, data)
            } else if (gaiaLayer!!.isSlotConnected(4)) {
                gaiaLayer!!.dualHeadsetSlot.send(3846, data)
            }
        }
    }

    fun sendLedLevel(level: Int) {
        if (isGaiaConnected) {
            // Forwards the level to the layer's setColor with true as the second argument, and
            // only while slot 1 is connected.
            gaiaLayer!!.setColor(level, true)
        }
    }

    fun sendSidetone(level: Int) {
        if (isGaiaConnected) {
            // The level is cached in intSettingValues before it is sent. As with language, only
            // its low 8 bits go out, so 256 is sent as 0.
            gaiaLayer!!.intSettingValues.put(3887, level)

            val data = byteArrayOf(level.toByte())
            gaiaLayer!!.dualMikeSlot.send(3887, data)
        }
    }

    fun sendRogerBeep(level: Int) {
        // Same pattern as sendSidetone: only with slot 1 connected, cached first, then sent as a
        // single byte.
        if (isGaiaConnected) {
            gaiaLayer!!.intSettingValues.put(3848, level)

            val data = byteArrayOf(level.toByte())
            gaiaLayer!!.dualMikeSlot.send(3848, data)
        }
    }

    fun sendAudioState(audioOn: Boolean) {
        if (isGaiaConnected) {
            if (gaiaLayer!!.isSlotConnected(1)) {
                val slot = gaiaLayer!!.dualMikeSlot
                // A slot with no client sends without a version check. A slot with a client sends
                // only when the firmware is at least 1.1.0. The byte is 1 for audio on and 0 for
                // off.
                if (slot.client == null || DualMikeSettingsActivity.isFirmwareAtLeast("1.1.0")) {
                    slot.send(3883, byteArrayOf((if (audioOn) 1 else 0).toByte()))
                }
            }
        }
    }

    fun sendDeviceInfo(regulationAccepted: Boolean) {
        val json = JSONObject()
        try {
            // Message 100 carries the device id, a fixed server host and port, the client info
            // line and ssl set to 1.
            json.put("deviceid", uniqueDeviceId)
            json.put("server_addr", "voice-server.example")
            json.put("server_port", "16710")
            json.put("modelinfo", instance.clientInfo)
            json.put("ssl", 1)

            // regulation_accepted is only included once the terms are accepted. A JSONException
            // drops the whole message without sending anything.
            if (regulationAccepted) {
                json.put("regulation_accepted", 1)
            }

            EventBus.getInstance().send(100, 0, 0, json.toString())
        } catch (e: JSONException) {
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Turning status off cancels the pending playback check and stops SCO; turning it on posts
        // the check at once.
        if (key == "status") {
            val status = settings.preferences.getBoolean("status", true)
            if (status) {
                handler.post(playbackCheck)
            } else {
                handler.removeCallbacks(playbackCheck)
                ScoController.getInstance().stopSco(true)
            }
        }

        // When dual mode is set, SCO starts. Otherwise a stored mode other than -1 is broadcast as
        // message 6006, and SCO stops only if the headset is not enabled.
        if (key == SettingsStore.dualModeKey) {
            if (settings.isDualModeSet()) {
                ScoController.getInstance().startSco()
            } else {
                val mode = settings.preferences.getInt(SettingsStore.dualModeKey, 0)
                if (mode != -1) {
                    EventBus.getInstance().send(6006, mode, 0, null)
                }

                if (!ScoController.getInstance().headsetEnabled) {
                    ScoController.getInstance().stopSco(false)
                }
            }
        } else if (key == SettingsStore.pttModeKey) {
            // A PTT mode change is reported again, and any call still being dialed is released.
            settings.reportPttMode()

            CallController.getInstance().releaseIfDialing()
        } else if (key == SettingsStore.locationModeKey) {
            // A location mode change goes through the same priority update that
            // startLocationUpdates uses.
            updateLocationInterval(settings.preferences.getInt(SettingsStore.locationModeKey, 2))
        }
    }

    /**
     * Acts only when location is on, a reporter exists, the priority really changed and the API
     * client is connected. Old updates are removed before the new priority is stored and updates
     * are requested again. If the client is not connected, the new priority is not stored, so a
     * later call with the same value tries again.
     */
    fun updateLocationInterval(priority: Int) {
        if (locationPriority > 0) {
            val reporter = locationReporter

            if (reporter != null && priority != reporter.priority) {
                val client = reporter.apiClient
                if (client != null && client.isConnected) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(client, reporter)
                    reporter.priority = priority

                    reporter.requestUpdates()
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()

        // The asset font replaces the static Typeface.SERIF through reflection, so anything asking
        // for serif gets the bundled regular font. If the field is missing or inaccessible, the
        // stack trace is printed and the default serif stays.
        val openSans = Typeface.createFromAsset(assets, "fonts/opensans_regular.ttf")
        try {
            val field = Typeface::class.java.getDeclaredField("SERIF")
            field.setAccessible(true)
            field.set(null, openSans)
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }

        // Reports go out by POST as key-value lists, with a 5 second connect timeout and a 20
        // second socket timeout. Reports that time out are kept rather than dropped.
        val builder = HttpSenderConfigurationBuilder()
        builder.uri = "https://crash-reports.example/acra/report.php"
        // A run may send the reports elsewhere, e.g. to a listener on this machine: -Dreport.uri=URL
        System.getProperty("report.uri")?.let { builder.uri = it }
        builder.httpMethod = HttpSender.Method.POST
        builder.connectionTimeout = 5000
        builder.socketTimeout = 20000
        builder.dropReportsOnTimeout = false
        val acraConfig = CoreConfigurationBuilder()
        acraConfig.buildConfigClass = BuildConfig::class.java
        acraConfig.reportFormat = StringFormat.KEY_VALUE_LIST
        acraConfig.pluginConfigurations = listOf(builder.build())
        ACRA.init(this, acraConfig)


        // instance is set before the event bus, group manager and router are started, so they can
        // reach MainApp.instance.
        instance = this
        EventBus.getInstance()
        GroupManager.getInstance()

        eventRouter.register()
        EventBus.addListener(eventRouter)

        // settings must exist before the status write and the settings JSON below, and before any
        // later read of the field.
        settings = SettingsStore(this)

        // status is forced to true on every start, so playback checks and SCO begin enabled no
        // matter what the last session left.
        settings.preferences.edit().putBoolean("status", true).commit()

        // The full settings JSON is sent as message 6000, before the dual mode and the other
        // startup values.
        val json = settings.buildSettingsJson(null)
        EventBus.getInstance().send(6000, 0, 0, json)

        val dualMode = settings.preferences.getInt(SettingsStore.dualModeKey, 0)
        if (dualMode != -1) {
            EventBus.getInstance().send(6006, dualMode, 0, null)
        }

        EventBus.getInstance().send(9000, 8000, 0, null)

        CallController.getInstance().setMuted(false)

        ScoController.getInstance()
        AudioFocusManager.getInstance(this)

        // Profile 100 is chosen when SCO is not requested. Otherwise it is 102 with A2DP connected
        // and 101 without.
        val thresholds = ProfileThresholds.getInstance()
        thresholds.app = this
        thresholds.prefs = PreferenceManager.getDefaultSharedPreferences(this)

        val sco = ScoController.getInstance()
        thresholds.profile = if (sco.isScoRequested) {
            if (sco.a2dpConnected) 102 else 101
        } else 100

        val headsetFilter = IntentFilter("bt_headset_action")
        Constants.registerReceiver(this, thresholds.profileReceiver, headsetFilter)

        // The low and mid thresholds go out through sendBatteryLevels, and the high one follows as
        // message 6007.
        sendBatteryLevels()

        val highThreshold: Int = ProfileThresholds.getInstance().getThresholdHigh()

        EventBus.getInstance().send(6007, highThreshold, 0, null)


        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        this.notificationManager = notificationManager

        // Notification channels exist only from Android 8.0 on; below that no channel is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            notificationManager.notificationChannels
            NotificationChannels.init()

            val channel = NotificationChannels.createGroupChannel(getString(R.string.channelName))
            channel.vibrationPattern = VibrationPatterns.pattern
            channel.enableVibration(true)
            channel.setShowBadge(true)

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            notificationManager.createNotificationChannel(channel)
        }

        // The listener is registered last, so the status write earlier in onCreate does not reach
        // onSharedPreferenceChanged.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        prefs.registerOnSharedPreferenceChangeListener(this)
    }

    fun sendBatteryLevels() {
        // The low threshold is sent as message 6001 and the mid threshold as 6002, each in the
        // first integer slot.
        val lowThreshold: Int = ProfileThresholds.getInstance().getThresholdLow()
        val midThreshold: Int = ProfileThresholds.getInstance().getThresholdMid()
        EventBus.getInstance().send(6001, lowThreshold, 0, null)
        EventBus.getInstance().send(6002, midThreshold, 0, null)
    }

    companion object {

        /**
         * Set in onCreate; reading it before then throws.
         */
        lateinit var instance: MainApp

        @JvmStatic
        fun setPhoneCallActive(app: MainApp, active: Boolean) {
            app.phoneCallActive = active

            // When a call starts, audio state false is sent and nothing is scheduled. When it ends,
            // audio state true is sent and the playback check runs after 3 seconds.
            if (active) {
                // Any call still being dialed is released before the call-started message 7000
                // goes out.
                CallController.getInstance().releaseIfDialing()

                EventBus.getInstance().send(7000)

                app.sendAudioState(false)
                return
            }

            EventBus.getInstance().send(7001)

            app.sendAudioState(true)

            app.handler.postDelayed(app.playbackCheck, 3000L)
        }

        @JvmStatic
        fun rememberHeadset(device: BluetoothDevice?) {
            // Requires onCreate to have set both instance and its settings.
            val settings = instance.settings

            if (device != null) {
                val name = device.name
                if (name != null) {
                    val upperName = name.uppercase(Locale.getDefault())
                    if (upperName.contains("MIDLAND")
                            || upperName.contains("DUALMIKE")
                            || upperName.contains("DUALHEADSET")
                            || upperName.contains("CBTALK")
                            || upperName.contains("PTT-DUAL")) {
                        settings.preferences.edit().putBoolean(SettingsStore.headsetKey, true).commit()
                    }
                }
            }

            EventBus.getInstance().send(8903)
        }

    }
}
