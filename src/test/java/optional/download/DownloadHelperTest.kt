/*
 * Tests DownloadHelper end to end against a local HttpServer that serves the bytes registered by
 * serve() and honours an open-ended Range header. Each download gets a Recorder that appends one
 * line per callback to the shared log, and await() pumps the Robolectric main looper until an
 * expected line appears. Assertions therefore read the callback order and the status, error code
 * and message reported for each download. The ranges list keeps each request's Range header, so
 * the resume test can check the offset it restarted from.
 */
package optional.download

import android.content.ContextWrapper
import android.os.Looper
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class DownloadHelperTest {
    private val files = ConcurrentHashMap<String, ByteArray>()
    /**
     * One entry per request, as "path header", with "null" when no Range header was sent.
     */
    private val ranges = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url() reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val app = RuntimeEnvironment.getApplication()
    private val dir = app.cacheDir.resolve("downloads").absolutePath

    // Every callback in order, as "tag name status errorCode errorMsg".
    private val log = CopyOnWriteArrayList<String>()

    /**
     * Inner, so it writes to this test instance's log; the tag keeps lines of several downloads
     * apart.
     */
    private inner class Recorder(private val tag: String) : IDownloadListener {
        private fun add(name: String, info: DownloadStatusInfo) {
            log += "$tag $name ${info.status} ${info.errorCode} ${info.errorMsg}"
            // Every success must carry a progress of exactly 1.
            if (name == "success") assertEquals(1f, info.progress)
        }

        override fun onStart(info: DownloadStatusInfo) = add("start", info)
        override fun onProgress(info: DownloadStatusInfo) = add("progress", info)
        override fun onPause(info: DownloadStatusInfo) = add("pause", info)
        override fun onResume(info: DownloadStatusInfo) = add("resume", info)
        override fun onCanceled(info: DownloadStatusInfo) = add("canceled", info)
        override fun onSuccess(info: DownloadStatusInfo) = add("success", info)
        override fun onFailed(info: DownloadStatusInfo) = add("failed", info)
    }

    @Before
    fun setUp() {
        server.createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            val range = exchange.requestHeaders.getFirst("Range")
            ranges += "${exchange.requestURI.path} $range"
            // Unregistered paths get a 404, which the b.bin case relies on to fail.
            if (body == null) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                // Only the "bytes=N-" form is parsed, with no header meaning 0; e.g.
                // "bytes=12000-" on a 30000-byte body sends 206 and the last 18000 bytes.
                val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                exchange.responseBody.write(body, from, body.size - from)
            }
            exchange.close()
        }
        // With the default executor, handlers run on the single dispatcher thread, so a throttled
        // download would block every other request.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        DownloadHelper.setAppContext(app)
    }

    @After
    fun tearDown() {
        // DownloadHelper keeps the limit across tests, so a test that lowered it to 1 must not
        // leave it that way for the next.
        DownloadHelper.setMaxDownloadingCount(5)
        server.stop(0)
    }

    /**
     * Seeding Random with the size makes each body repeatable; the bytes are returned for
     * comparison with the saved file.
     */
    private fun serve(path: String, size: Int) =
        Random(size).nextBytes(size).also { files[path] = it }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /**
     * Saves into dir under the path without its slash, e.g. "/a.bin" as a.bin, and returns the
     * builder so tests can add more settings.
     */
    private fun config(path: String) = DownloadConfig.Builder(app, url(path)).setFilePath(dir).setFileName(path.drop(1))

    // Idles the main looper, where callbacks arrive, until the line is logged.
    private fun await(line: String) {
        // Each wait gives up after a minute, and the failing assert prints the whole log.
        val end = System.currentTimeMillis() + 60_000
        while (line !in log) {
            assertTrue("waited for $line, got $log", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test
    fun startDownloadsTheFileAndReportsMappedFailures() {
        val body = serve("/a.bin", 30_000)
        DownloadHelper.startDownload(config("/a.bin").build(), Recorder("a"))
        // Lines read tag, callback, status, errorCode, errorMsg.
        await("a success 2 0 null")
        assertEquals("a start 1 0 null", log.first())
        assertArrayEquals(body, File(dir, "a.bin").readBytes())

        serve("/md5.bin", 1_000)
        // A digest the body does not have, so the check fails, reported as 2400 error_md5_invalid.
        DownloadHelper.startDownload(config("/md5.bin").setMD5("0".repeat(32)).build(), Recorder("md5"))
        await("md5 failed 3 2400 error_md5_invalid")

        // b.bin is not served yet, so the 404 is reported as 2299 error_unknown_network.
        DownloadHelper.startDownload(config("/b.bin").build(), Recorder("b"))
        await("b failed 3 2299 error_unknown_network")
        // A failed record is restarted.
        serve("/b.bin", 1_000)
        DownloadHelper.startDownload(config("/b.bin").build(), Recorder("b2"))
        await("b2 success 2 0 null")

        val noFolder = object : ContextWrapper(app) {
            override fun getExternalFilesDir(type: String?): File? = null
        }
        val noPath = DownloadConfig.Builder(noFolder, url("/c.bin")).build()
        // With no await here, the failed callback must already be logged when startDownload
        // returns its code.
        assertEquals(1000, DownloadHelper.startDownload(noPath, Recorder("c")))
        assertEquals("c failed 3 1000 error_no_file_path", log.last())
    }

    @Test
    fun pauseStopsAndResumeGoesOnFromThere() {
        val body = serve("/p.bin", 150_000)
        // At 50000 bytes a second the 150000 bytes take about three seconds, leaving time to pause
        // midway.
        DownloadHelper.startDownload(config("/p.bin").setThrottleNetSpeed(50_000).build(), Recorder("p"))
        await("p progress 1 0 null")
        DownloadHelper.pauseDownload(url("/p.bin"))
        await("p pause 4 0 null")
        assertEquals(4, DownloadHelper.getDownloadData(url("/p.bin"))!!.status)
        val partial = File(dir, "p.bin").length()
        // Strictly between empty and complete, so the pause stopped a running transfer.
        assertTrue(partial in 1 until body.size)

        DownloadHelper.resumeDownload(url("/p.bin"))
        await("p success 2 0 null")
        assertTrue("p resume 1 0 null" in log)
        // The resumed request asked for bytes from the partial length on, so the download went on
        // rather than starting over.
        assertEquals("/p.bin bytes=$partial-", ranges.last())
        assertArrayEquals(body, File(dir, "p.bin").readBytes())

        // A paused record with no listener of this module, as one stored by an earlier run, gives
        // its slot back when its resumed download ends, so the queue goes on.
        serve("/s.bin", 5_000)
        // Started and paused directly on Downloader, so DownloadHelper holds no listener for
        // s.bin.
        Downloader.getInstance(app).pause(Downloader.with(app).url(url("/s.bin")).name("s.bin").savePath(dir).download())
        // The pause lands on another thread, so the status is polled until it reads 4.
        while (DownloadHelper.getDownloadData(url("/s.bin"))!!.status != 4) Thread.sleep(10)
        // With one slot, s2 can only start once s.bin's resumed download ends and frees it.
        DownloadHelper.setMaxDownloadingCount(1)
        DownloadHelper.resumeDownload(url("/s.bin"))
        serve("/s2.bin", 5_000)
        DownloadHelper.startDownload(config("/s2.bin").build(), Recorder("s2"))
        await("s2 success 2 0 null")
    }

    @Test
    fun cancelStopsAndDeletesTheFile() {
        serve("/x.bin", 150_000)
        DownloadHelper.startDownload(config("/x.bin").setThrottleNetSpeed(50_000).build(), Recorder("x"))
        await("x progress 1 0 null")
        DownloadHelper.cancelDownload(url("/x.bin"))
        await("x canceled 5 0 null")
        // The partial file is deleted by the time canceled is reported.
        assertFalse(File(dir, "x.bin").exists())
    }

    @Test
    fun getDownloadDataTellsTheStateOfAUrl() {
        serve("/d.bin", 5_000)
        DownloadHelper.startDownload(config("/d.bin").build(), Recorder("d"))
        await("d success 2 0 null")
        val data = DownloadHelper.getDownloadData(url("/d.bin"))!!
        assertEquals(listOf(url("/d.bin"), dir, "d.bin", 5_000L, 5_000L, 2),
            listOf(data.url, data.filePath, data.fileName, data.downloadedSize, data.totalSize, data.status))
        // A url that was never started has no record.
        assertNull(DownloadHelper.getDownloadData(url("/none.bin")))
    }

    @Test
    fun throttleLimitsTheSpeedAndCanBeChanged() {
        serve("/t.bin", 40_000)
        // At one byte a second, the download ends only after the limit is raised.
        DownloadHelper.startDownload(config("/t.bin").setThrottleNetSpeed(1).build(), Recorder("t"))
        await("t start 1 0 null")
        val start = System.currentTimeMillis()
        // Raised while running, and it must apply to the same download without a restart.
        DownloadHelper.setThrottleNetSpeed(url("/t.bin"), 20_000)
        await("t success 2 0 null")
        // 40000 bytes at 20000 a second need about two seconds; 1.5 leaves margin for timing.
        assertTrue(System.currentTimeMillis() - start >= 1_500)
    }

    @Test
    fun downloadsOverTheLimitWaitInTheQueue() {
        DownloadHelper.setMaxDownloadingCount(0)
        // The limit is clamped: 0 reads back as 1 and 25 as 20.
        assertEquals(1, DownloadHelper.getMaxDownloadingCount())
        DownloadHelper.setMaxDownloadingCount(25)
        assertEquals(20, DownloadHelper.getMaxDownloadingCount())

        DownloadHelper.setMaxDownloadingCount(1)
        serve("/q1.bin", 50_000)
        serve("/q2.bin", 5_000)
        DownloadHelper.startDownload(config("/q1.bin").setThrottleNetSpeed(50_000).build(), Recorder("q1"))
        DownloadHelper.startDownload(config("/q2.bin").build(), Recorder("q2"))
        // q2 waits in the queue, so it has no record yet.
        assertNull(DownloadHelper.getDownloadData(url("/q2.bin")))
        await("q2 success 2 0 null")
        // q2 starts only after q1 succeeds, so it waited for the single slot.
        assertTrue(log.indexOf("q1 success 2 0 null") < log.indexOf("q2 start 1 0 null"))
    }
}
