package optional.download

import android.content.Context
import android.os.Environment

import com.bytedance.ttgame.module.download.api.DownloadData
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.model.DownloadInfo

import timber.log.Timber

/**
 * Save paths, task ids and events of the downloads that DownloadHelper drives.
 */
object DownloadMonitor {
    // The app's external files folder for downloads, null when there is none.
    fun getDefaultSavePath(context: Context): String? =
        context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath

    // The given path when not empty, else the default path, else "".
    fun resolveSavePath(context: Context?, filePath: String?): String = when {
        !filePath.isNullOrEmpty() -> filePath
        context == null -> ""
        else -> getDefaultSavePath(context) ?: ""
    }

    fun getTaskId(context: Context, url: String, savePath: String): Int? =
        Downloader.getInstance(context).getDownloadInfo(url, savePath)?.id

    fun toDownloadData(info: DownloadInfo?): DownloadData? = info?.run {
        val status = when (status) {
            -3 -> 2
            -1 -> 3
            -2 -> 4
            -4 -> 5
            else -> 1
        }
        DownloadData(url, savePath, name, curBytes, totalBytes, status)
    }

    // Type 0 for a success, 1 for a failure. The monitoring service is outside this module, so the
    // event is logged.
    fun reportEvent(type: Int, url: String?, errorCode: Int = 0, errorMsg: String? = null) {
        Timber.tag("DownloadMonitor").i("event type = $type, url = $url, errorCode = $errorCode, errorMsg = $errorMsg")
    }
}
