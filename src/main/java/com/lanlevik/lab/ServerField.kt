package com.lanlevik.lab

import android.content.Context
import android.content.SharedPreferences
import android.widget.Button
import android.widget.EditText

/**
 * Поле адреса сервера с кнопками-пресетами: «Mac» подставляет локальный
 * адрес, «Облако» — [ServerAddress.CLOUD_URL].
 *
 * Ключи SharedPreferences:
 *  - "mac_ip_sent" — последний адрес, с которым была успешная связь;
 *  - "lan_server" — последний локальный (не облачный) адрес.
 *
 * @param context контекст экрана (для toast и getString)
 * @param prefs SharedPreferences
 * @param edit EditText адреса сервера
 * @param btnMac кнопка-пресет локального адреса
 * @param btnCloud кнопка-пресет облачного адреса
 */
class ServerField(
    private val context: Context,
    private val prefs: SharedPreferences,
    private val edit: EditText,
    private val btnMac: Button,
    private val btnCloud: Button
) {
    // Значение поля на момент последней синхронизации с prefs: по нему
    // syncFromPrefs отличает ручной ввод от нетронутого поля.
    private var loaded: String = prefs.getString(LabPrefs.SERVER, null)
        ?: context.getString(R.string.default_mac_ip)

    init {
        edit.setText(loaded)

        btnMac.setOnClickListener {
            edit.setText(lanAddress())
        }
        btnCloud.setOnClickListener {
            // Запоминаем введённый локальный адрес как lan_server, чтобы не пришлось
            // заново набирать его после перехода на «Облако».
            val current = edit.text.toString().trim()
            // A cloud address never goes into lan_server, so the "Mac" preset cannot bring it
            // back.
            if (current.isNotEmpty() && !ServerAddress.isCloud(current)) {
                prefs.edit().putString(LabPrefs.LAN_SERVER, current).apply()
            }
            edit.setText(ServerAddress.CLOUD_URL)
        }
    }

    /**
     * The field and both preset buttons are always enabled or disabled together.
     */
    var isEnabled: Boolean
        get() = edit.isEnabled
        set(value) {
            edit.isEnabled = value
            btnMac.isEnabled = value
            btnCloud.isEnabled = value
        }

    /**
     * Грубый (не нормализованный) адрес из поля; null + toast "нет адреса", если пусто.
     */
    fun raw(): String? {
        val s = edit.text.toString().trim()
        if (s.isEmpty()) {
            // This shows a toast on every empty call, so callers should call raw or baseUrl only
            // once per action.
            context.toast(context.getString(R.string.status_no_server))
            return null
        }
        return s
    }

    /** Нормализованный адрес или null + toast, если пусто. */
    fun baseUrl(): String? = raw()?.let { ServerAddress.normalize(it) }

    /** Нормализованный адрес без toast — при пустом поле вернёт "". */
    fun baseUrlOrEmpty(): String = ServerAddress.normalize(edit.text.toString())

    /** Запомнить адрес после успешной связи: в mac_ip_sent всегда, в lan_server — только
     * не облачный. */
    fun rememberSuccess() {
        val current = edit.text.toString().trim()
        if (current.isEmpty()) return
        // The raw trimmed input is stored, not the normalized one, so the field shows exactly what
        // the user typed.
        val editor = prefs.edit().putString(LabPrefs.SERVER, current)
        if (!ServerAddress.isCloud(current)) editor.putString(LabPrefs.LAN_SERVER, current)
        editor.apply()
        // Updating loaded stops syncFromPrefs from treating this method's own write as an outside
        // change.
        loaded = current
    }

    /**
     * Если mac_ip_sent изменился с момента loaded (последней синхронизации) и
     * текущее значение поля всё ещё = loaded (ручного ввода не было),
     * подставить свежее значение из prefs.
     */
    fun syncFromPrefs() {
        val fresh = prefs.getString(LabPrefs.SERVER, null) ?: return
        if (fresh == loaded) return
        val current = edit.text.toString().trim()
        // If the field differs from loaded, the user has edited it, so it is left alone. loaded
        // also stays the same, so later syncs still see the manual edit.
        if (current == loaded) {
            loaded = fresh
            edit.setText(fresh)
        }
    }

    /**
     * Адрес локальной сети для пресета «Mac». Приоритет: lan_server, затем
     * не облачный mac_ip_sent, затем дефолт из ресурсов.
     */
    private fun lanAddress(): String {
        prefs.getString(LabPrefs.LAN_SERVER, null)?.let { return it }
        val shared = prefs.getString(LabPrefs.SERVER, null)
        // A cloud value in mac_ip_sent is skipped, so the preset only ever returns a local address
        // or the resource default.
        if (shared != null && !ServerAddress.isCloud(shared)) return shared
        return context.getString(R.string.default_mac_ip)
    }
}
