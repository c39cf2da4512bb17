package com.daltabex.app.updater

import com.daltabex.app.UpdateSiteServer
import java.io.File
import org.json.JSONObject

const val APK_URL = "https://penwise.example/downloads/daltabex-1.0.3.apk"

/** A copy of examples/update-site in [dir], served by the update website stand-in. */
class UpdateTestSite(val dir: File) {
    private val example = JSONObject(File("examples/update-site/downloads/update-manifest.json").readText())
    val sha: String = example.getString("sha256")

    init {
        File("examples/update-site").copyRecursively(dir)
        UpdateSiteServer.start(dir)
    }

    /** The example manifest with [fields] replaced. */
    fun manifest(vararg fields: Pair<String, Any>) =
        write("downloads/update-manifest.json", JSONObject(example.toString()).apply { fields.forEach { put(it.first, it.second) } }.toString())

    fun write(path: String, text: String) = File(dir, path).writeText(text)
}
