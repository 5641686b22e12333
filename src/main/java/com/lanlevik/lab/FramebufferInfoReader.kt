/*
 * Formats one directory whose name starts with fb as a single line built from its name,
 * virtual_size, bits_per_pixel and mode files, each read through DeviceReport.readSysFile.
 */
package com.lanlevik.lab

import java.io.File

object FramebufferInfoReader : (File) -> String? {
    override fun invoke(dir: File): String? {
        // A directory named fb0 passes, while one named graphics returns null before any file is
        // read.
        if (!dir.name.startsWith("fb")) return null
        return "${dir.name}: " +
            "name=${DeviceReport.readSysFile(File(dir, "name"))} " +
            "virtual_size=${DeviceReport.readSysFile(File(dir, "virtual_size"))} " +
            "bpp=${DeviceReport.readSysFile(File(dir, "bits_per_pixel"))} " +
            "mode=${DeviceReport.readSysFile(File(dir, "mode"))}"
    }
}
