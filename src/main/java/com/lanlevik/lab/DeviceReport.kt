/*
 * Builds a device report in two forms at once: plain text for reading and a JSON object for
 * machines. collect creates a Collector, opens a series of named sections and probes each value
 * through a small lambda. An exception in one probe is caught and stored as an error text under
 * that key, and the rest of the report still runs. Values go through toJson for the JSON side and
 * render for the text side, so both forms hold the same data. probeTts is meant to run before
 * collect, and its result is passed in as ttsInfo. The helpers below read audio devices, Wi-Fi,
 * /sys nodes, getprop and /proc/cpuinfo.
 */
package com.lanlevik.lab

import android.Manifest
import android.app.ActivityManager
import android.app.admin.DevicePolicyManager
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.security.NetworkSecurityPolicy
import android.speech.RecognitionService
import android.speech.tts.TextToSpeech
import android.view.Display
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Формирует отчёт об устройстве: сборка (android.os.Build), экран и дисплеи, память и хранилище,
 * функции по PackageManager, камеры, аудиотракт (AudioDeviceInfo + громкости + режимы),
 * TTS и распознавание речи, Google-сервисы/Chrome/WebView, пакеты по ключевому паттерну,
 * лаунчер, USB-устройства, датчики, сеть и системные настройки (ADB, неизвестные источники,
 * Device Owner и т.д.), а также узлы /proc и /sys и свойства getprop, если они читаются.
 *
 * Результат — пара: человекочитаемый текст и JSON.
 */
object DeviceReport {

    /** Сведения о TTS: движки, движок по умолчанию и ошибка, если опрос не удался. */
    class TtsInfo(val engines: List<String>, val defaultEngine: String?, val error: String?)

    /**
     * The return value of collect: text is the whole human-readable report and json is the
     * Collector root, which holds one nested object per section key.
     */
    class Result(val text: String, val json: JSONObject)

    /**
     * Bytes per mebibyte (1048576), used for every megabyte figure in the report. For example, a
     * totalMem of 3221225472 bytes divided by MB gives 3072.
     */
    internal const val MB = 1024 * 1024L

    /** Накапливает отчёт: текст и JSON по секциям. */
    private class Collector {
        /**
         * Text output grows in call order, so the text report lists sections and keys exactly in
         * the order collect probes them.
         */
        val text = StringBuilder()
        /**
         * The top-level JSON object. Values put before the first section() call land directly
         * here, and each section() adds a nested object here under its key.
         */
        val root = JSONObject()
        /**
         * The JSON object that put, putList and putQuiet write into. It starts as root and is
         * replaced on every section() call, so a key always belongs to the most recently opened
         * section.
         */
        private var section = root

        /**
         * Writes a "[ title ]" header into the text and points the current section at a fresh
         * object stored in root under key. A repeated key would replace the earlier section object
         * in JSON, but both headers would stay in the text.
         */
        fun section(title: String, key: String) {
            text.append("\n[ ").append(title).append(" ]\n")
            section = JSONObject().also { root.put(key, it) }
        }

        /**
         * Adds a free-form line to the text only. Nothing from it reaches the JSON.
         */
        fun line(s: String) {
            text.append(s).append('\n')
        }

        /**
         * Runs the probe, stores its converted value in the current section, then appends "key:
         * value" to the text. Any Throwable from the block or from the conversion is turned into
         * an error entry by fail, so one broken probe never aborts collect.
         */
        fun put(key: String, block: () -> Any?) {
            try {
                val v = block()
                section.put(key, toJson(v))
                text.append(key).append(": ").append(render(v)).append('\n')
            } catch (t: Throwable) {
                // Also reached when the failure happens after section.put succeeded. In that case
                // the error message overwrites the JSON value under the same key.
                fail(key, t)
            }
        }

        /**
         * Like put, but the text shows a header with the element count and one indented line per
         * element. The full list goes to JSON as an array.
         */
        fun putList(key: String, block: () -> List<Any?>) {
            try {
                val list = block()
                section.put(key, toJson(list))
                text.append(key).append(" (").append(list.size).append("):\n")
                // An empty list still gets a visible "none" line, so a key with zero items can be
                // told apart from a missing key in the text.
                if (list.isEmpty()) text.append("    — нет\n")
                list.forEach { text.append("    - ").append(render(it)).append('\n') }
            } catch (t: Throwable) {
                fail(key, t)
            }
        }

        /** Длинный список: в текст — только счётчик, полный список — только в JSON. */
        fun putQuiet(key: String, block: () -> List<Any?>) {
            // For long lists such as every feature or every package. The JSON keeps all elements,
            // while the text gets only "key: N elements". Errors are handled the same way as in
            // put.
            try {
                val list = block()
                section.put(key, toJson(list))
                text.append(key).append(": ").append(list.size)
                    .append(" элементов (полный список в JSON)\n")
            } catch (t: Throwable) {
                fail(key, t)
            }
        }

        /**
         * Records a failure in both outputs under the same key: the exception class simple name
         * plus its message. The message may be null, and then the text reads "null".
         */
        private fun fail(key: String, t: Throwable) {
            val msg = "ОШИБКА ${t.javaClass.simpleName}: ${t.message}"
            section.put(key, msg)
            text.append(key).append(": ").append(msg).append('\n')
        }
    }

    // ── Сериализация значений в JSON / в человекочитаемый вид ───────────────

    private fun toJson(v: Any?): Any = when (v) {
        // Converts a probe result into something JSONObject accepts. null becomes JSONObject.NULL.
        // JSON containers, Boolean, Int, Long and String pass through unchanged. Float is widened
        // to Double. Any other Number, such as Short or a big decimal, is cut to Long. Maps become
        // objects with keys stringified through a template, and iterables and arrays become
        // arrays, all converted recursively. Anything else is stored as its toString().
        null -> JSONObject.NULL
        is JSONObject, is JSONArray, is Boolean, is Int, is Long, is String -> v
        is Float -> v.toDouble()
        is Double -> v
        is Number -> v.toLong()
        is Map<*, *> -> JSONObject().also { obj ->
            for ((k, x) in v) obj.put("$k", toJson(x))
        }
        is Iterable<*> -> JSONArray().also { arr ->
            for (x in v) arr.put(toJson(x))
        }
        is Array<*> -> JSONArray().also { arr ->
            for (x in v) arr.put(toJson(x))
        }
        is IntArray -> JSONArray().also { arr ->
            for (x in v) arr.put(x)
        }
        else -> v.toString()
    }

    /**
     * The text-side twin of toJson. Maps print as "k=v" pairs and lists or arrays as comma-joined
     * items, recursively, so a nested list flattens into one comma sequence. Everything else uses
     * toString().
     */
    private fun render(v: Any?): String = when (v) {
        null -> "null"
        is Map<*, *> -> v.entries.joinToString(", ") { "${it.key}=${render(it.value)}" }
        is Iterable<*> -> v.joinToString(", ") { render(it) }
        is Array<*> -> v.joinToString(", ") { render(it) }
        is IntArray -> v.joinToString(", ")
        else -> v.toString()
    }

    // ── Опрос TTS ───────────────────────────────────────────────────────────

    /** Создаёт временный TextToSpeech, снимает список движков и движок по умолчанию, затем закрывает его. */
    fun probeTts(ctx: Context): TtsInfo {
        // Declared outside the try so that the finally block can shut down whatever instance was
        // created, even when a later step throws.
        var tts: TextToSpeech? = null
        return try {
            // Created with an empty init listener on the application context. The engine list and
            // default engine are read right away, without waiting for the listener.
            tts = TextToSpeech(ctx.applicationContext) { }
            val engines = tts.engines.map { "${it.name} «${it.label}»" }
            // A separate try: when only defaultEngine fails, the engine list already read is kept,
            // and the error text takes the place of the default name.
            val def = try {
                tts.defaultEngine
            } catch (t: Throwable) {
                "ОШИБКА ${t.message}"
            }
            // error is null on this path. collect relies on that to tell a successful probe from a
            // failed one.
            TtsInfo(engines, def, null)
        } catch (t: Throwable) {
            // Any failure before this point, including in the constructor, yields no engines, no
            // default and the exception class plus message as error.
            TtsInfo(emptyList(), null, "${t.javaClass.simpleName}: ${t.message}")
        } finally {
            // Shutdown errors are swallowed so that they cannot replace the TtsInfo already chosen
            // by the try or catch.
            try {
                tts?.shutdown()
            } catch (_: Throwable) {
            }
        }
    }

    // ── Сбор отчёта ─────────────────────────────────────────────────────────

    fun collect(ctx: Context, ttsInfo: TtsInfo?, serverBase: String? = null): Result {
        // One Collector per call. Its text and root become the returned Result, so collect holds
        // no state between calls.
        val c = Collector()
        val pm = ctx.packageManager
        val cr = ctx.contentResolver

        c.line("Lanlevik Lab — отчёт об устройстве")
        // No section is open yet, so generated_at and app_version are written into the JSON root
        // next to the section objects.
        c.put("generated_at") { java.util.Date().toString() }
        c.put("app_version") { packageVersion(pm, ctx.packageName) }

        // ── Сборка: полные android.os.Build-константы ───────────────────────
        c.section("Сборка (android.os.Build)", "build")
        // Each Build field has its own put. A value that throws affects only its own key.
        c.put("MODEL") { Build.MODEL }
        c.put("MANUFACTURER") { Build.MANUFACTURER }
        c.put("BRAND") { Build.BRAND }
        c.put("DEVICE") { Build.DEVICE }
        c.put("PRODUCT") { Build.PRODUCT }
        c.put("HARDWARE") { Build.HARDWARE }
        c.put("BOARD") { Build.BOARD }
        c.put("DISPLAY") { Build.DISPLAY }
        c.put("FINGERPRINT") { Build.FINGERPRINT }
        c.put("ID") { Build.ID }
        c.put("TYPE") { Build.TYPE }
        c.put("TAGS") { Build.TAGS }
        c.put("BOOTLOADER") { Build.BOOTLOADER }
        // API 26 and later use Build.getSerial(), which can throw without the required permission.
        // Then put stores the error text instead of a serial.
        c.put("SERIAL") { if (Build.VERSION.SDK_INT >= 26) Build.getSerial() else Build.SERIAL }
        c.put("BUILD_TIME") { Build.TIME }
        c.put("VERSION.RELEASE") { Build.VERSION.RELEASE }
        c.put("VERSION.SDK_INT") { Build.VERSION.SDK_INT }
        // Below API 23 the key is still written, with a null value, so the JSON shape stays the
        // same.
        c.put("VERSION.SECURITY_PATCH") { if (Build.VERSION.SDK_INT >= 23) Build.VERSION.SECURITY_PATCH else null }
        c.put("VERSION.INCREMENTAL") { Build.VERSION.INCREMENTAL }
        c.put("VERSION.CODENAME") { Build.VERSION.CODENAME }
        // Before API 21 the list is built from the two legacy single-ABI fields. The 32- and
        // 64-bit lists below are then empty.
        c.put("SUPPORTED_ABIS") {
            if (Build.VERSION.SDK_INT >= 21) Build.SUPPORTED_ABIS.toList() else listOf(Build.CPU_ABI, Build.CPU_ABI2)
        }
        c.put("SUPPORTED_32_BIT_ABIS") {
            if (Build.VERSION.SDK_INT >= 21) Build.SUPPORTED_32_BIT_ABIS.toList() else emptyList<String>()
        }
        c.put("SUPPORTED_64_BIT_ABIS") {
            if (Build.VERSION.SDK_INT >= 21) Build.SUPPORTED_64_BIT_ABIS.toList() else emptyList<String>()
        }
        // Reports the processor count visible to the runtime, not the contents of /proc/cpuinfo.
        c.put("cpu_cores") { Runtime.getRuntime().availableProcessors() }
        c.put("cpu_info") { readCpuInfo() }   // /proc/cpuinfo
        // Concatenates the VM name and version. A missing property shows up as the word "null" in
        // the string.
        c.put("java_vm") {
            val vm = System.getProperty("java.vm.name")
            val ver = System.getProperty("java.vm.version")
            "$vm $ver"
        }

        // ── Экран ──────────────────────────────────────────────────────────
        c.section("Экран", "display")
        // Metrics of the app's resources. The pixel sizes may leave out system bars, which is why
        // real_size_px asks the window manager separately.
        val dm = ctx.resources.displayMetrics
        c.put("width_px") { dm.widthPixels }
        c.put("height_px") { dm.heightPixels }
        c.put("density_dpi") { dm.densityDpi }
        c.put("density") { dm.density }
        c.put("scaled_density") { dm.scaledDensity }
        c.put("xdpi") { dm.xdpi }
        c.put("ydpi") { dm.ydpi }
        // Density-independent size, pixels divided by density and truncated. For example, 1920 px
        // at density 2.0 gives 960 dp.
        c.put("width_dp") { (dm.widthPixels / dm.density).toInt() }
        c.put("height_dp") { (dm.heightPixels / dm.density).toInt() }
        // On API 17 and later getRealSize gives the full physical size. Older APIs fall back to
        // the default display's width and height.
        c.put("real_size_px") {
            if (Build.VERSION.SDK_INT >= 17) {
                val real = android.graphics.Point()
                @Suppress("DEPRECATION")
                (ctx.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager)
                    .defaultDisplay.getRealSize(real)
                "${real.x}x${real.y}"
            } else {
                @Suppress("DEPRECATION")
                val d = (ctx.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager).defaultDisplay
                @Suppress("DEPRECATION")
                "${d.width}x${d.height}"
            }
        }
        // On API 30 and later the rotation is read from the context's own display, which can be
        // null. Anything thrown here is caught by put.
        c.put("rotation") {
            if (Build.VERSION.SDK_INT >= 30) ctx.display?.rotation
            else {
                @Suppress("DEPRECATION")
                (ctx.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager)
                    .defaultDisplay.rotation
            }
        }
        // Estimates the diagonal in inches from pixels and physical dpi, rounded to one decimal.
        // For example, 1920/160 = 12 and 1080/160 = 6.75; the square root of 189.5625 is about
        // 13.77, times 10 rounds to 138, which gives 13.8.
        c.put("diagonal_inches") {
            val w = dm.widthPixels / dm.xdpi
            val h = dm.heightPixels / dm.ydpi
            (Math.sqrt((w * w + h * h).toDouble()) * 10).roundToInt() / 10.0
        }
        // Any configuration value other than landscape or portrait is reported as "undefined".
        c.put("orientation") {
            when (ctx.resources.configuration.orientation) {
                android.content.res.Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                android.content.res.Configuration.ORIENTATION_PORTRAIT -> "portrait"
                else -> "undefined"
            }
        }
        c.put("font_scale") { ctx.resources.configuration.fontScale }

        // ── Дисплеи (включая HDMI/подключённые экраны) ──────────────────────
        c.section("Дисплеи", "displays")
        // Each display key fetches DisplayManager again, so a failure in one key does not hide the
        // others.
        c.put("count") { (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays.size }
        c.put("presentation_category_count") {
            (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                .getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).size
        }
        // The total display count minus one, which counts every display except one taken as the
        // default.
        c.put("secondary_count") { (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).displays.size - 1 }
        c.put("default_display") {
            (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY).toString()
        }
        // One line per display: id, name, real pixel size and refresh rate. hdr shows "?" below
        // API 26, where the flag is not queried.
        c.putList("list") {
            val dms = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            dms.displays.map { d ->
                val m = android.graphics.Point()
                @Suppress("DEPRECATION")
                d.getRealSize(m)
                "id=${d.displayId} name=${d.name} ${m.x}x${m.y} " +
                    "refresh=${d.refreshRate} hdr=${if (Build.VERSION.SDK_INT >= 26) d.isHdr else "?"}"
            }
        }
        // The next lists come from /sys and getprop through the helpers below. Missing or
        // unreadable nodes appear as text entries rather than errors.
        c.putList("sys_class_display") { rockchipDisplays() }
        c.putList("drm_connectors") { drmStatus() }
        c.putList("framebuffers") { framebuffers() }
        // Two separate getprop runs, each filtered case-insensitively by its own word.
        c.putList("getprop_hdmi") { getpropMatching(Regex("hdmi", RegexOption.IGNORE_CASE)) }
        c.putList("getprop_display") { getpropMatching(Regex("display", RegexOption.IGNORE_CASE)) }

        // ── Память и хранилище ──────────────────────────────────────────────
        c.section("Память и хранилище", "memory")
        // One MemoryInfo is shared by the four RAM keys that follow.
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val mi = ActivityManager.MemoryInfo()
        // A failed getMemoryInfo is ignored. The MemoryInfo then keeps its default zero fields,
        // and the RAM keys below report 0.
        runCatching { am.getMemoryInfo(mi) }
        // Below API 16 the figure falls back to the runtime heap limit, which is a different
        // quantity from the device's total RAM.
        c.put("ram_total_mb") {
            if (Build.VERSION.SDK_INT >= 16) mi.totalMem / MB else Runtime.getRuntime().maxMemory() / MB
        }
        c.put("ram_available_mb") { mi.availMem / MB }
        c.put("ram_low_threshold_mb") { mi.threshold / MB }
        c.put("ram_low_memory") { mi.lowMemory }
        c.put("app_memory_class_mb") { am.memoryClass }
        c.put("app_large_memory_class_mb") { am.largeMemoryClass }
        // Free and total space of the data partition in MB, as "free X of Y".
        c.put("internal_storage_mb") {
            val s = StatFs(Environment.getDataDirectory().path)
            "свободно ${s.availableBytes / MB} из ${s.totalBytes / MB}"
        }
        c.put("external_storage_state") { Environment.getExternalStorageState() }
        // StatFs is only asked when the external storage state is MEDIA_MOUNTED. Otherwise a fixed
        // "unavailable" text is stored.
        c.put("external_storage_mb") {
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
                val s = StatFs(Environment.getExternalStorageDirectory().path)
                "свободно ${s.availableBytes / MB} из ${s.totalBytes / MB}"
            } else "недоступно"
        }
        c.put("external_files_dir") { ctx.getExternalFilesDir(null)?.absolutePath }

        // ── Возможности (android.hardware.*) ────────────────────────────────
        c.section("Возможности (PackageManager.hasSystemFeature)", "features")
        // Each pair maps a short report key to a PackageManager feature constant. Each is probed
        // with its own put, so the result is true or false per key.
        listOf(
            "microphone" to PackageManager.FEATURE_MICROPHONE,
            "camera" to PackageManager.FEATURE_CAMERA,
            "camera.front" to PackageManager.FEATURE_CAMERA_FRONT,
            "camera.any" to PackageManager.FEATURE_CAMERA_ANY,
            "camera.autofocus" to PackageManager.FEATURE_CAMERA_AUTOFOCUS,
            "touchscreen" to PackageManager.FEATURE_TOUCHSCREEN,
            "touchscreen.multitouch" to PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH,
            "wifi" to PackageManager.FEATURE_WIFI,
            "wifi.direct" to PackageManager.FEATURE_WIFI_DIRECT,
            "bluetooth" to PackageManager.FEATURE_BLUETOOTH,
            "bluetooth_le" to PackageManager.FEATURE_BLUETOOTH_LE,
            "usb.host" to PackageManager.FEATURE_USB_HOST,
            "usb.accessory" to PackageManager.FEATURE_USB_ACCESSORY,
            "ethernet" to PackageManager.FEATURE_ETHERNET,
            "location" to PackageManager.FEATURE_LOCATION,
            "location.gps" to PackageManager.FEATURE_LOCATION_GPS,
            "nfc" to PackageManager.FEATURE_NFC,
            "sensor.accelerometer" to PackageManager.FEATURE_SENSOR_ACCELEROMETER,
            "sensor.gyroscope" to PackageManager.FEATURE_SENSOR_GYROSCOPE,
            "telephony" to PackageManager.FEATURE_TELEPHONY,
            "audio.output" to PackageManager.FEATURE_AUDIO_OUTPUT,
            "audio.low_latency" to PackageManager.FEATURE_AUDIO_LOW_LATENCY,
        ).forEach { (name, feat) ->
            c.put(name) { pm.hasSystemFeature(feat) }
        }
        // Features without a name are the OpenGL ES entries. They are listed with the raw
        // reqGlEsVersion integer.
        c.putQuiet("all_features") { pm.systemAvailableFeatures.map { it.name ?: "OpenGL-ES ${it.reqGlEsVersion}" } }

        // ── Камеры (устаревший Camera и CameraManager) ──────────────────────
        c.section("Камеры", "cameras")
        // The count from the legacy Camera API, kept next to the camera2 list so the two can be
        // compared.
        c.put("camera_count_legacy") {
            @Suppress("DEPRECATION")
            android.hardware.Camera.getNumberOfCameras()
        }
        // One line per camera2 id with its lens facing. Any LENS_FACING value other than front or
        // back, including null, is reported as "other".
        c.putList("camera2") {
            val cm = ctx.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            cm.cameraIdList.map { id ->
                val facing = when (cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)) {
                    CameraCharacteristics.LENS_FACING_FRONT -> "front"
                    CameraCharacteristics.LENS_FACING_BACK -> "back"
                    else -> "other"
                }
                "id=$id facing=$facing"
            }
        }

        // ── Аудио: полный аудиотракт (AudioDeviceInfo, API 23) ──────────────
        c.section("Аудио", "audio")
        // One AudioManager instance serves every key in this section.
        val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // audioDevices calls getDevices, which exists from API 23. On older systems put records
        // the error for these two keys.
        c.putList("input_devices") { audioDevices(audio, AudioManager.GET_DEVICES_INPUTS) }
        c.putList("output_devices") { audioDevices(audio, AudioManager.GET_DEVICES_OUTPUTS) }
        // Each volume is read as "current / max" through streamVolume.
        c.put("volume_music") { streamVolume(audio, AudioManager.STREAM_MUSIC) }
        c.put("volume_system") { streamVolume(audio, AudioManager.STREAM_SYSTEM) }
        c.put("volume_ring") { streamVolume(audio, AudioManager.STREAM_RING) }
        c.put("volume_notification") { streamVolume(audio, AudioManager.STREAM_NOTIFICATION) }
        c.put("volume_alarm") { streamVolume(audio, AudioManager.STREAM_ALARM) }
        c.put("volume_voice_call") { streamVolume(audio, AudioManager.STREAM_VOICE_CALL) }
        // Known modes are named. Any other mode value is kept as its number, so new modes still
        // show up.
        c.put("mode") {
            when (audio.mode) {
                AudioManager.MODE_NORMAL -> "NORMAL"
                AudioManager.MODE_RINGTONE -> "RINGTONE"
                AudioManager.MODE_IN_CALL -> "IN_CALL"
                AudioManager.MODE_IN_COMMUNICATION -> "IN_COMMUNICATION"
                else -> audio.mode.toString()
            }
        }
        c.put("ringer_mode") {
            when (audio.ringerMode) {
                AudioManager.RINGER_MODE_SILENT -> "SILENT"
                AudioManager.RINGER_MODE_VIBRATE -> "VIBRATE"
                AudioManager.RINGER_MODE_NORMAL -> "NORMAL"
                else -> "?"
            }
        }
        c.put("microphone_mute") { audio.isMicrophoneMute }
        c.put("speakerphone_on") { audio.isSpeakerphoneOn }
        c.put("music_active") { audio.isMusicActive }
        // On API 23 and later it scans all devices for a wired headset or wired headphones. Older
        // systems use the deprecated flag.
        c.put("wired_headset_on") {
            if (Build.VERSION.SDK_INT >= 23) {
                audio.getDevices(AudioManager.GET_DEVICES_ALL).any {
                    it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                }
            } else {
                @Suppress("DEPRECATION")
                audio.isWiredHeadsetOn
            }
        }
        // getProperty returns a string or null. Below API 17 the key is stored as null.
        c.put("output_sample_rate") {
            if (Build.VERSION.SDK_INT >= 17) audio.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) else null
        }
        c.put("output_frames_per_buffer") {
            if (Build.VERSION.SDK_INT >= 17) audio.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER) else null
        }
        // Checks this app's own package for RECORD_AUDIO and returns true only when the permission
        // is granted.
        c.put("record_audio_permission") {
            ctx.packageManager.checkPermission(
                Manifest.permission.RECORD_AUDIO, ctx.packageName
            ) == PackageManager.PERMISSION_GRANTED
        }

        // ── Речь: TTS + движки распознавания ────────────────────────────────
        c.section("Речь: синтез (TTS) и распознавание", "speech")
        // Three cases: no probe was passed (empty list), the probe failed (a one-element list
        // holding the error), or the probe succeeded (the engine list).
        c.putList("tts_engines") {
            when {
                ttsInfo == null -> emptyList()
                ttsInfo.error != null -> listOf(ttsInfo.error)
                else -> ttsInfo.engines
            }
        }
        // Falls back to the probe's error when there is no default engine. A null ttsInfo gives
        // null.
        c.put("tts_default_engine") { ttsInfo?.defaultEngine ?: ttsInfo?.error }
        c.put("tts_default_engine_setting") {
            Settings.Secure.getString(cr, "tts_default_synth")
        }
        // Lists the package of every service that answers the TTS service intent, independent of
        // the TextToSpeech probe.
        c.putList("tts_services") {
            pm.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                .map { it.serviceInfo.packageName }
        }
        // The branch below API 8 reports the microphone feature as "name=true/false" instead of an
        // availability flag.
        c.put("speech_recognition_available") {
            if (Build.VERSION.SDK_INT >= 8) {
                android.speech.SpeechRecognizer.isRecognitionAvailable(ctx)
            } else "${PackageManager.FEATURE_MICROPHONE}=" +
                ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
        }
        c.putList("recognition_services") {
            pm.queryIntentServices(Intent(RecognitionService.SERVICE_INTERFACE), 0)
                .map { it.serviceInfo.packageName }
        }

        // ── Google-сервисы, Chrome/WebView, Play ─────────────────────────────
        c.section("Google-сервисы и ключевые пакеты", "google")
        // Each package name becomes its own key. The value is "present, v<version>" or null when
        // the package is not installed.
        listOf(
            "com.google.android.gms",                   // Play Services
            "com.android.vending",                      // Play Store
            "com.google.android.googlequicksearchbox",  // Google/Search app
            "com.google.android.tts",                   // Google Text-to-Speech
            "com.google.android.webview",               // Android System WebView
            "com.android.webview",                      // системный WebView
            "com.android.chrome",                       // Chrome
            "com.android.browser",                      // стандартный Browser
            "com.android.documentsui",
            "com.android.packageinstaller",             // установщик APK
        ).forEach { p -> c.put(p) { packageVersion(pm, p) } }

        // ── Все пакеты по паттерну (keenon/peanut/robot/tts/...) —————————————
        c.section("Пакеты: keenon | peanut | robot | tts | speech | voice | dinerbot", "packages")
        // Case-insensitive substring match, so any package name containing one of the words
        // anywhere, such as "tts", is listed under matching.
        val re = Regex("keenon|peanut|robot|tts|speech|voice|dinerbot", RegexOption.IGNORE_CASE)
        // getInstalledPackages is called separately by each of the three keys, so the counts and
        // lists can differ if packages change in between.
        c.put("installed_total") { pm.getInstalledPackages(0).size }
        c.putList("matching") {
            pm.getInstalledPackages(0).map { it.packageName }.filter { re.containsMatchIn(it) }
        }
        // Every installed package name, with " [SYS]" appended when its ApplicationInfo has
        // FLAG_SYSTEM. A missing ApplicationInfo counts as not system.
        c.putQuiet("all_packages") {
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(0).map { pi ->
                val ai = pi.applicationInfo
                val sys = ai != null && (ai.flags and ApplicationInfo.FLAG_SYSTEM) != 0
                "${pi.packageName}${if (sys) " [SYS]" else ""}"
            }
        }

        // ── Лаунчер и системные настройки, которые влияют на поведение ──────
        c.section("Лаунчер и системные настройки", "system")
        // The HOME intent shared by the default launcher lookup and the candidate list.
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Resolves the HOME intent with MATCH_DEFAULT_ONLY and prints "package/activity". When
        // nothing resolves, a fixed "not assigned" text is stored.
        c.put("home_launcher") {
            if (Build.VERSION.SDK_INT >= 23) {
                pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.let {
                    "${it.packageName}/${it.name}"
                } ?: "не назначен"
            } else {
                @Suppress("DEPRECATION")
                pm.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.let {
                    "${it.packageName}/${it.name}"
                } ?: "не назначен"
            }
        }
        // Every activity that can handle HOME, with its intent-filter priority, whether or not it
        // is the default.
        c.putList("home_candidates") {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(homeIntent, 0).map {
                "${it.activityInfo.packageName} (приоритет ${it.priority})"
            }
        }
        // Reads the setting as an int, treating a missing value as 0. Only a value of 1 counts as
        // true.
        c.put("install_non_market_apps") {
            if (Build.VERSION.SDK_INT >= 17) Settings.Secure.getInt(cr, "install_non_market_apps", 0) == 1
            else {
                @Suppress("DEPRECATION")
                Settings.Secure.getInt(cr, Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1
            }
        }
        // Any non-zero value counts as enabled, and a missing setting reads as 0.
        c.put("adb_enabled") { Settings.Global.getInt(cr, Settings.Global.ADB_ENABLED, 0) != 0 }
        c.put("development_settings_enabled") {
            if (Build.VERSION.SDK_INT >= 17)
                Settings.Global.getInt(cr, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) != 0
            else null
        }
        c.put("stay_on_while_plugged_in") {
            Settings.Global.getInt(cr, Settings.Global.STAY_ON_WHILE_PLUGGED_IN, 0)
        }
        // Returns -1 when the setting is missing, so an absent value can be told apart from a real
        // timeout.
        c.put("screen_off_timeout_ms") {
            Settings.System.getInt(cr, Settings.System.SCREEN_OFF_TIMEOUT, -1)
        }
        c.put("android_id") { Settings.Secure.getString(cr, Settings.Secure.ANDROID_ID) }
        val dpm = ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        // Returns this app's package name when it is the device owner, "no" when it is not, and
        // "API<21" on older systems. The value is a string in every case.
        c.put("device_owner_app") {
            if (Build.VERSION.SDK_INT >= 21)
                (if (dpm.isDeviceOwnerApp(ctx.packageName)) ctx.packageName else "нет") else "API<21"
        }
        // Unlike the key above, this one is a Boolean on API 21 and later but a string on older
        // systems.
        c.put("profile_owner_app") {
            if (Build.VERSION.SDK_INT >= 21) dpm.isProfileOwnerApp(ctx.packageName) else "API<21"
        }
        // activeAdmins can be null when no admin is active. That case is reported as an empty
        // list.
        c.putList("active_device_admins") {
            dpm.activeAdmins?.map { it.packageName } ?: emptyList()
        }
        // Checks the listed paths in order and reports the first one that exists, or "not found"
        // when none does.
        c.put("su_binary") {
            listOf("/system/xbin/su", "/system/bin/su", "/sbin/su", "/data/local/su")
                .firstOrNull { File(it).exists() } ?: "не найден"
        }
        c.put("locale") { Locale.getDefault().toString() }
        c.put("timezone") { java.util.TimeZone.getDefault().getDisplayName(false, java.util.TimeZone.SHORT) }
        // Time since boot in whole minutes. For example, 7260000 ms / 60000 = 121.
        c.put("uptime_min") { android.os.SystemClock.elapsedRealtime() / 60000 }
        // No default adapter is reported as a fixed text. Reading the name can throw without
        // Bluetooth permission, and put then records the error.
        c.put("bluetooth_adapter") {
            @Suppress("DEPRECATION")
            BluetoothAdapter.getDefaultAdapter()?.let { "name=${it.name} enabled=${it.isEnabled}" } ?: "нет адаптера"
        }
        // One line per attached USB device: device path, vendor id and product id, as decimal
        // numbers.
        c.putList("usb_devices") {
            (ctx.getSystemService(Context.USB_SERVICE) as UsbManager).deviceList.values.map {
                "${it.deviceName} vid=${it.vendorId} pid=${it.productId}"
            }
        }
        c.putList("sensors") {
            (ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getSensorList(Sensor.TYPE_ALL).map {
                "${it.name} (${it.vendor})"
            }
        }

        // ── Сеть ─────────────────────────────────────────────────────────────
        c.section("Сеть", "network")
        // IPv4 address of the current Wi-Fi connection through wifiIpv4, or null when not
        // connected.
        c.put("wifi_ipv4") { wifiIpv4(ctx) }
        // The WifiManager comes from the application context and is shared by the four Wi-Fi keys
        // below.
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        c.put("wifi_enabled") { @Suppress("DEPRECATION") wm.isWifiEnabled }
        c.put("wifi_ssid") { @Suppress("DEPRECATION") wm.connectionInfo?.ssid }
        c.put("wifi_rssi_dbm") { @Suppress("DEPRECATION") wm.connectionInfo?.rssi }
        c.put("wifi_link_speed_mbps") { @Suppress("DEPRECATION") wm.connectionInfo?.linkSpeed }
        // Walks every network interface and keeps only IPv4 addresses, as "interface: address"
        // lines.
        c.putList("interfaces_ipv4") {
            java.net.NetworkInterface.getNetworkInterfaces().toList().flatMap { ni ->
                ni.inetAddresses.toList().filterIsInstance<java.net.Inet4Address>().map { "${ni.name}: ${it.hostAddress}" }
            }
        }
        // Type name of the active network, or null when there is none.
        c.put("active_network") {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            if (Build.VERSION.SDK_INT >= 23) cm.activeNetworkInfo?.typeName
            else @Suppress("DEPRECATION") cm.activeNetworkInfo?.typeName
        }

        // ── Сервер голоса и HTTPS — что фактически применено в приложении ────
        c.section("Сервер голоса и HTTPS (настройка приложения)", "server")
        // serverBase is passed in by the caller. A null value is reported as an "unavailable,
        // request failed" text.
        c.put("base_url") { serverBase ?: "недоступен (запрос не удался)" }
        c.put("cloud_url") { ServerAddress.CLOUD_URL }
        c.put("isrg_root_x1_loaded") { TrustedRoots.isrgLoaded }
        c.put("isrg_root_x1_error") { TrustedRoots.error }
        // Only the first line of the describe() text is kept, or null when the text is empty.
        c.put("isrg_root_x1_info") { TrustedRoots.describe().lines().firstOrNull() }
        // On API 23 and later it reports whether cleartext traffic is permitted for the app. Older
        // systems get a fixed "API<23" marker.
        c.put("network_security_config") {
            if (Build.VERSION.SDK_INT >= 23)
                "cleartext_permitted=${NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted}"
            else "API<23"
        }
        c.put("https_audio") { "OkHttp по HTTPS с пиннингом ISRG Root X1 (см. Https.client); воспроизведение — тем же клиентом (Voice.play), без удаления сертификата" }

        // ── Это приложение ───────────────────────────────────────────────────
        c.section("Это приложение", "app")
        c.put("package") { ctx.packageName }
        c.put("target_sdk") { ctx.applicationInfo.targetSdkVersion }
        c.put("data_dir") { ctx.applicationInfo.dataDir }

        // The text and JSON come from the same Collector, so every key appears in both forms.
        return Result(c.text.toString(), c.root)
    }

    /** Список аудио-устройств: входы и выходы, по строке на устройство. */
    fun audioDevicesText(ctx: Context): String {
        // A standalone text-only version of the audio section, with no JSON. Any failure collapses
        // the whole result into a single error string.
        return try {
            val audio = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val ins = audioDevices(audio, AudioManager.GET_DEVICES_INPUTS)
            val outs = audioDevices(audio, AudioManager.GET_DEVICES_OUTPUTS)
            // Empty input or output lists are shown as a "none" line, the same way as in putList.
            buildString {
                append("Входы (${ins.size}):\n")
                if (ins.isEmpty()) append("  — нет\n")
                ins.forEach { append("  - ").append(it).append('\n') }
                append("\nВыходы (${outs.size}):\n")
                if (outs.isEmpty()) append("  — нет\n")
                outs.forEach { append("  - ").append(it).append('\n') }
                // Unlike collect, mode is printed here as its raw number rather than a name.
                append("\nmicrophone_mute=${audio.isMicrophoneMute}, mode=${audio.mode}\n")
            }
        } catch (t: Throwable) {
            "ОШИБКА ${t.javaClass.simpleName}: ${t.message}"
        }
    }

    /** Перечисление аудио-устройств (API 23): тип, имя, id, каналы, частоты. */
    fun audioDevices(audio: AudioManager, flags: Int): List<String> =
        audio.getDevices(flags).map { d ->
            "type=${audioTypeName(d.type)} name=\"${d.productName}\" id=${d.id} " +
                "source=${d.isSource} sink=${d.isSink} " +
                "channels=[${d.channelCounts.joinToString("/") }] rates=[${d.sampleRates.joinToString("/") }]"
        }

    /**
     * Maps the listed device types to their names. Any other type shows as "TYPE_" followed by its
     * number, so unknown devices still appear.
     */
    private fun audioTypeName(t: Int): String = when (t) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "BUILTIN_EARPIECE"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "BUILTIN_SPEAKER"
        AudioDeviceInfo.TYPE_WIRED_HEADSET -> "WIRED_HEADSET"
        AudioDeviceInfo.TYPE_WIRED_HEADPHONES -> "WIRED_HEADPHONES"
        AudioDeviceInfo.TYPE_LINE_ANALOG -> "LINE_ANALOG"
        AudioDeviceInfo.TYPE_LINE_DIGITAL -> "LINE_DIGITAL"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "BLUETOOTH_SCO"
        AudioDeviceInfo.TYPE_BLUETOOTH_A2DP -> "BLUETOOTH_A2DP"
        AudioDeviceInfo.TYPE_HDMI -> "HDMI"
        AudioDeviceInfo.TYPE_HDMI_ARC -> "HDMI_ARC"
        AudioDeviceInfo.TYPE_USB_DEVICE -> "USB_DEVICE"
        AudioDeviceInfo.TYPE_USB_ACCESSORY -> "USB_ACCESSORY"
        AudioDeviceInfo.TYPE_DOCK -> "DOCK"
        AudioDeviceInfo.TYPE_FM -> "FM"
        AudioDeviceInfo.TYPE_BUILTIN_MIC -> "BUILTIN_MIC"
        AudioDeviceInfo.TYPE_FM_TUNER -> "FM_TUNER"
        AudioDeviceInfo.TYPE_TV_TUNER -> "TV_TUNER"
        AudioDeviceInfo.TYPE_TELEPHONY -> "TELEPHONY"
        AudioDeviceInfo.TYPE_AUX_LINE -> "AUX_LINE"
        AudioDeviceInfo.TYPE_IP -> "IP"
        else -> "TYPE_$t"
    }

    /** Читаемый формат громкости "сейчас / макс". */
    internal fun streamVolume(audio: AudioManager, stream: Int): String {
        // Both values come from the same stream. For example, 7 out of 15 prints as "7 / 15".
        val cur = audio.getStreamVolume(stream)
        val max = audio.getStreamMaxVolume(stream)
        return "$cur / $max"
    }

    // ── Под-средства сбора ──────────────────────────────────────────────────

    internal fun packageVersion(pm: PackageManager, name: String): String? = try {
        // Returns "present, v<versionName>" for an installed package. versionName may be null,
        // which prints as "vnull".
        @Suppress("DEPRECATION")
        pm.getPackageInfo(name, 0).let { "есть, v${it.versionName}" }
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    /**
     * Returns the dotted IPv4 address of the current Wi-Fi connection, or null when there is no
     * connection info or no address.
     */
    fun wifiIpv4(ctx: Context): String? {
        @Suppress("DEPRECATION")
        val wm = ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val ip = wm.connectionInfo?.ipAddress ?: return null
        // An address of 0 means no address is assigned, so it is reported as null rather than as
        // an all-zero string.
        if (ip == 0) return null
        // The int holds the first octet in its lowest byte, so the bytes are taken from low to
        // high. Locale.US keeps the digits ASCII.
        return String.format(
            Locale.US, "%d.%d.%d.%d",
            ip and 0xff, ip shr 8 and 0xff, ip shr 16 and 0xff, ip shr 24 and 0xff
        )
    }

    /**
     * Lists a /sys directory sorted by name and maps each entry through describe, dropping null
     * results. A missing directory or a null listFiles result becomes a single explanatory line.
     * An empty directory gives an empty list.
     */
    private fun sysEntries(path: String, describe: (File) -> String?): List<String> {
        val dir = File(path)
        // Only a missing directory is detected here. One that exists but cannot be read is caught
        // by the null check that follows.
        return if (!dir.exists()) listOf("$path: нет такого каталога")
        else dir.listFiles()?.sortedBy { it.name }?.mapNotNull(describe)
            ?: listOf("$path: нет доступа (listFiles вернул null)")
    }

    /** /sys/class/drm — состояние выходов дисплея (status/enabled/modes коннекторов). */
    internal fun drmStatus(): List<String> = sysEntries("/sys/class/drm") { d ->
        val isConnector = d.name.contains("-") || d.name.startsWith("card")
        // Only names containing a dash or starting with "card" are treated as connectors. Other
        // entries are skipped.
        if (!isConnector) return@sysEntries null
        "${d.name}: status=${readSysFile(File(d, "status"))} " +
            "enabled=${readSysFile(File(d, "enabled"))} modes=${readSysFile(File(d, "modes"))}"
            .replace("\n", " | ")
    }

    /** /sys/class/graphics — framebuffer-узлы (fb*). */
    internal fun framebuffers(): List<String> = sysEntries("/sys/class/graphics") { d ->
        val isFb = d.name.startsWith("fb")
        // Keeps only fb* entries and reads their name and virtual_size files through readSysFile.
        if (!isFb) return@sysEntries null
        val nameF = readSysFile(File(d, "name"))
        val size = readSysFile(File(d, "virtual_size"))
        "${d.name}: name=$nameF size=$size"
    }

    /** /sys/class/display — узлы дисплея (Rockchip). */
    internal fun rockchipDisplays(): List<String> = sysEntries("/sys/class/display") { d -> d.name }

    /** Свойства системы через `getprop`, отфильтрованные по regex. */
    internal fun getpropMatching(regex: Regex): List<String> {
        // Runs getprop with no arguments, which prints every property. If the process cannot
        // start, the exception reaches the caller's putList.
        val proc = Runtime.getRuntime().exec(arrayOf("getprop"))
        try {
            // Reads the whole output before filtering. Each line is trimmed, then kept only if the
            // regex matches anywhere in it.
            val lines = proc.inputStream.bufferedReader().readLines()
            return lines.map { it.trim() }.filter { regex.containsMatchIn(it) }
        } finally {
            // The process is destroyed even after a read error, and a failure in destroy itself is
            // ignored.
            runCatching { proc.destroy() }
        }
    }

    /** Читает первую строку узла /sys — для status/enabled/size. */
    internal fun readSysFile(f: File): String = try {
        // Returns "—" for a missing node, "(empty)" for a blank first line, and "ERROR <class>"
        // for a read failure such as denied access. It never throws.
        if (!f.exists()) "—"
        else f.bufferedReader().use { it.readLine() ?: "" }.trim().ifEmpty { "(пусто)" }
    } catch (t: Throwable) {
        "ОШИБКА ${t.javaClass.simpleName}"
    }

    /** /proc/cpuinfo — строки-ключи с идентификацией SoC (Hardware, model name, модель чипа). */
    private fun readCpuInfo(): String {
        // Lines are matched by prefix, ignoring case, so "Processor" also catches the per-core
        // "processor" lines.
        val keys = listOf(
            "Hardware", "model name", "Processor", "CPU implementer", "CPU part", "Features"
        )
        // Insertion-ordered and de-duplicated, so identical lines repeated for every core appear
        // once, in the order first seen.
        val found = java.util.LinkedHashSet<String>()
        File("/proc/cpuinfo").bufferedReader().useLines { lines ->
            lines.forEach { raw ->
                val l = raw.trim()
                if (keys.any { l.startsWith(it, ignoreCase = true) }) {
                    // Collapses runs of whitespace, tabs included, to one space, so lines that
                    // differ only in tabs merge in the set.
                    found += l.replace(Regex("\\s+"), " ")
                }
            }
        }
        // Returns "no data" when nothing matched. A file that cannot be opened throws instead, and
        // the cpu_info put records that error.
        return if (found.isEmpty()) "нет данных" else found.joinToString(" | ")
    }
}
