package com.lanlevik.lab

/**
 * Ключи SharedPreferences приложения — в одном месте.
 */
object LabPrefs {
    /** Имя файла SharedPreferences. */
    const val FILE = "lab"

    /** Адрес сервера в локальной сети. */
    const val LAN_SERVER = "lan_server"

    /** Адрес сервера. */
    const val SERVER = "mac_ip_sent"

    /** Переводчик: автоматически слушать после фразы. */
    const val TALK_AUTO_LISTEN = "talk_auto_listen"

    /** Переводчик: выбранные языки. */
    const val TALK_LANG = "talk_lang"

    /** Переводчик: микрофон. */
    const val TALK_MIC = "talk_mic"
}
