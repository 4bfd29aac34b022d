package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * One download: the url, where to save it and how to check it. Made by [Builder].
 */
class DownloadConfig(
    val context: Context,
    val url: String,
    // The save folder; the module's default save path when null or empty.
    val filePath: String?,
    val fileName: String?,
    // Backup urls, tried when the url fails.
    val urlList: List<String>?,
    val md5Value: String?,
    // Expected length in bytes, 0 for no check.
    val expectFileLength: Long,
    val onlyWifi: Boolean,
    // Bytes per second, 0 for no limit.
    val throttleNetSpeed: Long
) {
    class Builder(private val context: Context, private val url: String) {
        private var filePath: String? = null
        private var fileName: String? = null
        private var urlList: List<String>? = null
        private var md5Value: String? = null
        private var expectFileLength = 0L
        private var onlyWifi = false
        private var throttleNetSpeed = 0L

        fun setFilePath(filePath: String?) = apply { this.filePath = filePath }

        fun setFileName(fileName: String?) = apply { this.fileName = fileName }

        fun setUrlList(urlList: List<String>?) = apply { this.urlList = urlList }

        fun setMD5(md5Value: String?) = apply { this.md5Value = md5Value }

        fun setExpectFileLength(expectFileLength: Long) = apply { this.expectFileLength = expectFileLength }

        fun setOnlyWifi(onlyWifi: Boolean) = apply { this.onlyWifi = onlyWifi }

        fun setThrottleNetSpeed(throttleNetSpeed: Long) = apply { this.throttleNetSpeed = throttleNetSpeed }

        fun build() = DownloadConfig(
            context, url, filePath, fileName, urlList, md5Value, expectFileLength, onlyWifi, throttleNetSpeed
        )
    }
}
