/*
 * Decides whether a parsed manifest offers an update for the installed version code, and whether
 * that update must be forced.
 */
package com.daltabex.app.updater

object UpdateVersionComparator {

    sealed class Decision {
        data class Available(
            val manifest: UpdateManifest,
            val forcedByMinimum: Boolean,
        ) : Decision()

        data object IgnoredSameOrOlder : Decision()
        data object IgnoredInvalid : Decision()
    }

    fun decide(currentVersionCode: Int, manifest: UpdateManifest): Decision {
        if (currentVersionCode < 1 || manifest.versionCode < 1) {
            return Decision.IgnoredInvalid
        }
        // Equal versions count as not newer.
        if (manifest.versionCode <= currentVersionCode) {
            return Decision.IgnoredSameOrOlder
        }
        // E.g. installed 5 and manifest 9 with minimum 7: the update is forced, so a non-mandatory
        // manifest is copied with mandatory true.
        val forcedByMinimum = currentVersionCode < manifest.minimumSupportedVersionCode
        val finalManifest = if (forcedByMinimum && !manifest.mandatory) {
            manifest.copy(mandatory = true)
        } else {
            manifest
        }
        return Decision.Available(finalManifest, forcedByMinimum)
    }
}
