package com.lanlevik.lab

import android.app.Application

class LabApp : Application() {
    override fun onCreate() {
        // Runs once per process, before any activity is created.
        super.onCreate()
        // Подключить доверенные корневые сертификаты при старте приложения.
        TrustedRoots.install(this)
    }
}
