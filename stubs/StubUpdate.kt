// Stand-in for the real update server (https://api.update.example), for tests and for starting the
// app locally: one newer release whose package bytes are generated once in memory, the upgrade
// check and the package download.
package stubs

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.mockwebserver.MockResponse
import okio.Buffer

class StubUpdate {
    val versionName = "0.1.20"
    val versionCode = 20
    val downloadPath = "/api/app/upgrade/download/jwiot-$versionName.apk"
    val downloadUrl = "https://api.update.example$downloadPath"
    val changelog = "1. 设备详情新增操作记录分页\n2. 实时连接断开后自动重连\n3. 修复若干问题"

    /** The package: a small zip (~100 KB) made once, with its SHA-256. */
    val packageBytes: ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.txt").apply { time = 0 })
            zip.write("package=com.brabera.jwiot versionName=$versionName versionCode=$versionCode\n".toByteArray())
            zip.putNextEntry(ZipEntry("classes.bin").apply { time = 0 })
            zip.write(Random(versionCode).nextBytes(100_000)) // random bytes: the zip stays ~100 KB
            zip.closeEntry()
        }
    }.toByteArray()
    val sha256: String = MessageDigest.getInstance("SHA-256").digest(packageBytes).joinToString("") { "%02x".format(it) }

    // Controls, cleared by reset().
    @Volatile var mandatory = false
    @Volatile var available = true
    @Volatile var checkFails = false
    @Volatile var wrongSha256 = false
    /** True: the download breaks off halfway (fewer bytes than the advertised size). */
    @Volatile var truncateDownload = false
    /** The file name the check gives; the download path stays the same. */
    @Volatile var fileName = "jwiot-$versionName.apk"
    @Volatile var checkCount = 0

    fun reset() { mandatory = false; available = true; checkFails = false; wrongSha256 = false; truncateDownload = false; checkCount = 0; fileName = "jwiot-$versionName.apk" }

    fun handle(method: String, path: String, body: String): MockResponse = when {
        method == "POST" && path == "/api/app/upgrade/check" -> check(body)
        method == "GET" && path == downloadPath ->
            MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                .setBody(Buffer().write(if (truncateDownload) packageBytes.copyOf(packageBytes.size / 2) else packageBytes))
        else -> MockResponse().setResponseCode(404)
    }

    private fun check(body: String): MockResponse {
        checkCount++
        if (checkFails) return jsonResponse(500, obj("error" to obj("message" to "Internal server error", "code" to null)))
        val req = runCatching { Json.parseToJsonElement(body).jsonObject }.getOrNull()
        val current = req?.get("currentVersionCode")?.jsonPrimitive?.longOrNull
            ?: return jsonResponse(400, obj("error" to obj("message" to "currentVersionCode is required", "code" to null)))
        if (!available || current >= versionCode) return jsonResponse(200, obj("hasUpdate" to false))
        return jsonResponse(200, obj(
            "hasUpdate" to true, "isMandatory" to mandatory, "updateMode" to if (mandatory) 1 else 0,
            "versionName" to versionName, "versionCode" to versionCode, "changelog" to changelog,
            "fileName" to fileName, "size" to packageBytes.size.toLong(),
            "sha256" to if (wrongSha256) sha256.reversed() else sha256, "downloadUrl" to downloadUrl,
        ))
    }
}

fun jsonResponse(code: Int, body: Any?): MockResponse =
    MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(json(body).toString())
