package com.bytedance.ttgame.module.download.api

/**
 * Callbacks of one download, on the main thread. The calling app implements it.
 */
interface IDownloadListener {
    fun onStart(info: DownloadStatusInfo)

    fun onProgress(info: DownloadStatusInfo)

    fun onPause(info: DownloadStatusInfo)

    fun onResume(info: DownloadStatusInfo)

    fun onCanceled(info: DownloadStatusInfo)

    fun onSuccess(info: DownloadStatusInfo)

    fun onFailed(info: DownloadStatusInfo)
}
