/*
 * Summarises one directory as "name: status enabled=value" from its status and enabled files, each
 * read through DeviceReport.readSysFile.
 */
package com.lanlevik.lab

import java.io.File

object DrmStatusReader : (File) -> String? {
    override fun invoke(dir: File): String? {
        val st = File(dir, "status")
        // Without a status file the directory yields null, and the enabled file is never read.
        if (!st.exists()) return null
        return "${dir.name}: ${DeviceReport.readSysFile(st)} " +
            "enabled=${DeviceReport.readSysFile(File(dir, "enabled"))}"
    }
}
