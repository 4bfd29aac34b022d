package com.bytedance.ttgame.module.download.api

/**
 * The state of a url's download. Status as in [DownloadStatusInfo]: 1 downloading, 2 succeeded,
 * 3 failed, 4 paused, 5 canceled.
 */
data class DownloadData(
    val url: String?,
    val filePath: String?,
    val fileName: String?,
    val downloadedSize: Long,
    val totalSize: Long,
    val status: Int
)
