/*
 * Lists installed packages whose name or visible label matches the regex, sorted by package name,
 * each shown with its version, label and a system or user tag. The label is loaded twice, once to
 * filter and once to format the line.
 */
package com.lanlevik.lab

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

@Suppress("DEPRECATION")
class LabeledPackageList(private val pm: PackageManager, private val regex: Regex) : () -> List<String> {
    override fun invoke(): List<String> =
        pm.getInstalledPackages(0)
            .filter { pi ->
                val lbl = try { pi.applicationInfo?.loadLabel(pm)?.toString() ?: "" } catch (t: Throwable) { "" }
                // containsMatchIn accepts a match anywhere in the text, so the regex tts matches
                // com.google.android.tts.
                regex.containsMatchIn(pi.packageName) || regex.containsMatchIn(lbl)
            }
            .sortedWith(PackageNameComparator())
            .map { pi ->
                val lbl = try { pi.applicationInfo?.loadLabel(pm)?.toString() ?: "" } catch (t: Throwable) { "?" }
                // A set FLAG_SYSTEM bit gives [system]; a missing applicationInfo counts as flags
                // 0 and gives [user].
                val sys = ((pi.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM) != 0
                buildString {
                    append(pi.packageName).append("  v").append(pi.versionName)
                    append("  «").append(lbl).append("»")
                    append("  ").append(if (sys) "[system]" else "[user]")
                }
            }
}
