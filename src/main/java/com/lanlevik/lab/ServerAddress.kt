package com.lanlevik.lab

import java.util.Locale

/**
 * Нормализация адреса голосового сервера:
 * https://voice.example — облачный, по https.
 *
 *  - In:  "192.168.0.141"               Out: "http://192.168.0.141:8765"
 *  - In:  "192.168.0.141:9999"          Out: "http://192.168.0.141:9999"
 *  - In:  "http://192.168.0.141:8765"   Out: "http://192.168.0.141:8765"
 *  - In:  "https://voice.example"       Out: "https://voice.example"
 *  - In:  "voice.example"               Out: "https://voice.example"
 *  - In:  "voice.example:8443"          Out: "http://voice.example:8443"
 *
 * Без протокола и без порта — https, кроме локального сервера: IP,
 * .local, localhost или имя без точки → http и порт :8765.
 * С портом без протокола — http.
 *
 * Вход/выход — String, без android-зависимостей: чистая логика.
 */
object ServerAddress {
    /** Порт локального (LAN) голосового сервера по умолчанию. */
    const val DEFAULT_PORT = 8765

    /** Облачный голосовой сервер. */
    const val CLOUD_URL = "https://voice.example"

    /** Принимает пользовательский ввод, нормализует по правилам объекта. */
    fun normalize(input: String): String {
        // Trailing slashes are stripped here, so "host/" and "host" normalize the same way and the
        // cloud-address check can compare exact strings.
        val s = input.trim().trimEnd('/')
        if (s.isEmpty()) return ""

        val schemeEnd = s.indexOf("://")
        // The check requires schemeEnd > 0, so input that starts with "://" is not treated as
        // having a scheme. Only http and https count as schemes.
        val hasExplicitScheme =
            schemeEnd > 0 && s.substring(0, schemeEnd).lowercase(Locale.US) in listOf("http", "https")

        if (hasExplicitScheme) {
            // полный URL — схема в нижний регистр, остальное как есть (без хвостового '/')
            return s.substring(0, schemeEnd).lowercase(Locale.US) + s.substring(schemeEnd)
        }

        // Разделяем authority (host[:port]) и path
        val slash = s.indexOf('/')
        val authority = if (slash >= 0) s.substring(0, slash) else s
        val path = if (slash >= 0) s.substring(slash) else ""

        val protocol = when {
            // есть порт → http, порт не трогаем
            authority.contains(':') -> "http"
            // Явный локальный адрес (IP/localhost/.local/без точки) → http
            isLanHost(authority) -> "http"
            else -> "https"
        }

        // When a port is given, the whole trimmed input is kept, including the path. The authority
        // is only used to choose the protocol.
        return if (authority.contains(':')) {
            "$protocol://$s"
        } else if (isLanHost(authority)) {
            "$protocol://$authority:$DEFAULT_PORT$path"
        } else {
            "$protocol://$authority$path"
        }
    }

    /** True, если host — локальный адрес (IP, localhost, .local, без точки). */
    fun isLanHost(host: String): Boolean {
        val h = host.trim().lowercase(Locale.US)
        // An empty host counts as LAN.
        if (h.isEmpty()) return true
        if (h == "localhost") return true
        if (h.endsWith(".local")) return true
        if (!h.contains('.')) return true
        // This only checks for digits and dots, with no octet count or range check. For example,
        // "999.1" passes.
        return h.all { it.isDigit() || it == '.' }
    }

    /** True, если URL ведёт на облачный сервер (для ServerField: сохранять как lan_server или нет). */
    fun isCloud(input: String): Boolean {
        return normalize(input).lowercase(Locale.US).let {
            // The '/' or ':' after the prefix keeps a longer host like "voice.examples" from
            // matching.
            it == CLOUD_URL || it.startsWith("$CLOUD_URL/") || it.startsWith("$CLOUD_URL:")
        }
    }
}
