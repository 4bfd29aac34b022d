package com.bytedance.ttgame.module.download.api

/**
 * The state of a download as the listener sees it. Status: 1 downloading, 2 succeeded, 3 failed,
 * 4 paused, 5 canceled.
 */
class DownloadStatusInfo {
    var status = 0
    var errorCode = 0
    var errorMsg: String? = null
    var currentUrl: String? = null
    var filePath: String? = null
    var downloadedSize = 0L
    var totalSize = 0L
    var progress = 0f
}
