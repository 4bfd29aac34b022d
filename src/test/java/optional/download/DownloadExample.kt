/*
 * Stands in for a host app as a Robolectric test: it starts one download per url through
 * DownloadHelper, each with a listener that prints every callback and marks the url ended on
 * cancel, success or failure. It then pumps the main looper until every url has ended or ten
 * minutes pass, and finally prints the size of each saved file.
 */
package optional.download

import android.os.Looper
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Plays the host app: downloads each url of -Durl (several separated by commas) into -Ddir, or the
 * module's default save path, and prints every callback.
 * mvn -B test -Dtest=DownloadExample -Durl=http://127.0.0.1:8000/FILE
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun download() {
        // Blank entries are dropped, so an unset property or a trailing comma adds no url; with no
        // urls the wait loop below ends at once.
        val urls = System.getProperty("url").orEmpty().split(",").filter { it.isNotBlank() }
        val app = RuntimeEnvironment.getApplication()
        DownloadHelper.setAppContext(app)
        // A url listed twice is counted once here, so ended never reaches urls.size and the wait
        // runs the full ten minutes.
        val ended = mutableSetOf<String>()
        for (url in urls) {
            val listener = object : IDownloadListener {
                fun print(name: String, info: DownloadStatusInfo, end: Boolean = false) {
                    println("$url $name: status ${info.status}, ${info.downloadedSize} of ${info.totalSize} bytes, " +
                        "progress ${info.progress}, file ${info.filePath}, error ${info.errorCode} ${info.errorMsg}")
                    if (end) ended += url
                }

                override fun onStart(info: DownloadStatusInfo) = print("start", info)
                override fun onProgress(info: DownloadStatusInfo) = print("progress", info)
                override fun onPause(info: DownloadStatusInfo) = print("pause", info)
                override fun onResume(info: DownloadStatusInfo) = print("resume", info)
                override fun onCanceled(info: DownloadStatusInfo) = print("canceled", info, true)
                override fun onSuccess(info: DownloadStatusInfo) = print("success", info, true)
                override fun onFailed(info: DownloadStatusInfo) = print("failed", info, true)
            }
            val config = DownloadConfig.Builder(app, url)
                .setFilePath(System.getProperty("dir"))
                .setFileName(url.substringAfterLast('/'))
                .build()
            DownloadHelper.startDownload(config, listener)
        }
        val end = System.currentTimeMillis() + 600_000
        while (ended.size < urls.size && System.currentTimeMillis() < end) {
            // Runs the callbacks posted to the main looper; without this no listener method would
            // run and ended would never grow.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        for (url in urls) {
            // Urls with no record are skipped; a download that did not finish may print a partial
            // size.
            val data = DownloadHelper.getDownloadData(url) ?: continue
            val file = File(data.filePath, data.fileName)
            println("$file: ${file.length()} bytes")
        }
    }
}
