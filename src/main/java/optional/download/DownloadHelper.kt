/*
 * Queues and runs file downloads through the shared Downloader library and caps how many run at
 * once. startDownload either attaches to an existing task, resumes or restarts it, queues the
 * request, or builds a new task. Each task that takes a slot gets a DownloadListenerImpl. When
 * that task pauses, cancels, succeeds or fails, the listener releases the slot and calls
 * startNextPendingTask, which starts the oldest queued request. The slot count is
 * downloadingCount, and the queue is pendingTasks, which is locked on itself. The pause, resume,
 * cancel, query and throttle calls find a task by its url plus the save path kept in activeTasks,
 * so they rely on appContext having been set first.
 */
package optional.download

import android.content.Context

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.utils.DownloadUtils

import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import kotlin.math.max
import kotlin.math.min

import timber.log.Timber

/**
 * 下载工具类
 */
object DownloadHelper {
    // 当前下载中的数量
    private val downloadingCount = AtomicInteger(0)

    // 等待队列 待开始下载的下载队列
    private val pendingTasks = LinkedHashMap<String, DownloadRequest>()

    // 已提交的下载任务，按url索引
    private val activeTasks = ConcurrentHashMap<String, DownloadRequest>()

    // 最大下载数量 默认值默认5个
    private val maxDownloadingCount = AtomicInteger(5)

    /**
     * 应用上下文
     */
    private var appContext: Context? = null

    fun setAppContext(context: Context?) {
        // Only the application context is kept, so no shorter-lived context is held by this
        // singleton; passing null clears it.
        appContext = context?.applicationContext
    }

    /**
     * Returns 0 whenever the request is accepted, which covers attaching to a running task,
     * resuming, queuing and starting new. It returns 1000 only when no save path can be found. In
     * that case onFailed gets status 3 with errorMsg "error_no_file_path".
     */
    fun startDownload(config: DownloadConfig, listener: IDownloadListener?): Int {
        if (appContext == null) {
            appContext = config.context.applicationContext
        }

        // The configured path wins; otherwise the monitor's default path is used when non-empty,
        // and if both are empty the run block reports the failure.
        val filePath = when {
            !config.filePath.isNullOrEmpty() -> config.filePath  // 优先使用配置的路径
            else -> DownloadMonitor.getDefaultSavePath(config.context).takeIf { !it.isNullOrEmpty() } // 再尝试默认路径
                ?: run { // 都失败则返回错误
                    DownloadStatusInfo().apply {
                        status = 3
                        errorCode = 1000
                        errorMsg = "error_no_file_path"
                    }.also {
                        listener?.onFailed(it)
                    }
                    // This return leaves startDownload itself from inside the run lambda, so no
                    // task or activeTasks entry is created.
                    return 1000
                }
        }

        val request = DownloadRequest(config, listener)
        // Registered before any branch so later pause, resume and cancel calls can recover this
        // config's save path by url, even if the request only ends up queued.
        activeTasks[config.url] = request

        val info =
            Downloader.getInstance(config.context).getDownloadInfo(config.url, filePath)
        // An existing record is reused unless it claims success while its file is gone; that case
        // drops the old listener and falls through to a new task.
        if (info != null && !Downloader.getInstance(config.context)
                .isDownloadSuccessAndFileNotExist(info)
        ) {
            val statusInfo = DownloadStatusInfo()
            statusInfo.status = 1
            statusInfo.currentUrl = info.connectionUrl
            statusInfo.filePath = info.savePath
            statusInfo.downloadedSize = info.curBytes
            statusInfo.totalSize = info.totalBytes
            // A zero total leaves progress unset; for example 250 of 1000 bytes gives 0.25.
            if (info.totalBytes != 0L) {
                statusInfo.progress = (info.curBytes * 1.0 / info.totalBytes).toFloat()
            }

            // An already running task already holds a slot, so only a fresh listener is attached
            // and the count is not changed.
            if (info.isDownloadingStatus) {
                Downloader.getInstance(appContext).setMainThreadListener(
                    info.id,
                    DownloadListenerImpl(listener)
                )
                return 0
            } else if (Downloader.getInstance(appContext).canResume(info.id)) {
                // With the limit reached (for example 5 of 5), the resumable task waits in the
                // queue instead of taking a slot.
                if (downloadingCount.get() >= maxDownloadingCount.get()) {
                    addPendingTask(request)
                    return 0
                }

                // Only these status values cause restart or resume and a count increment; any
                // other status just gets the listener attached below.
                when (info.status) {
                    -4, -1 -> {
                        Downloader.getInstance(appContext).restart(info.id)
                        statusInfo.status = 1
                        downloadingCount.incrementAndGet()
                    }

                    -2 -> {
                        Downloader.getInstance(appContext).resume(info.id)
                        statusInfo.status = 1
                        downloadingCount.incrementAndGet()
                    }
                }

                Downloader.getInstance(appContext).setMainThreadListener(
                    info.id,
                    DownloadListenerImpl(listener)
                )
                return 0
            }
        } else if (info != null && Downloader.getInstance(config.context)
                .isDownloadSuccessAndFileNotExist(info)
        ) {
            // 记录显示已下载成功但文件不存在，移除旧任务的主线程监听
            Downloader.getInstance(appContext).removeTaskMainListener(info.id)
        }

        /**
         * 走到了这一步，说明需要开启一个新任务
         */
        if (downloadingCount.get() >= maxDownloadingCount.get()) {
            addPendingTask(request)
            return 0
        }

        // The slot is taken before the builder runs, and DownloadListenerImpl gives it back when
        // the task ends.
        downloadingCount.incrementAndGet()

        // The builder limits progress callbacks to one every 1000 ms, retries 3 times and forwards
        // the config's length, wifi and speed limits. The returned task id is then passed to
        // forceDownloadIngoreRecommendSize.
        val taskBuilder =
            Downloader.with(config.context)
                .url(config.url)
        // Backup urls and md5 are set only when present and non-empty.
        config.urlList?.takeIf { it.isNotEmpty() }?.let { taskBuilder.backUpUrls(it) }
        // With no file name, a name from "file_name" plus the current millisecond time is used.
        taskBuilder.name(
            if (!config.fileName.isNullOrEmpty()) config.fileName else "file_name${
                System.currentTimeMillis()
            }"
        )
            .savePath(filePath)
            .also { builder ->
                config.md5Value?.takeIf { it.isNotEmpty() }?.let { builder.md5(it) }
            }
            .minProgressTimeMsInterval(1000)
            .retryCount(3)
            .mainThreadListener(DownloadListenerImpl(listener))
            .monitorScene("GSDK")
            .needSDKMonitor(true)
            .expectFileLength(config.expectFileLength)
            .onlyWifi(config.onlyWifi)
            .throttleNetSpeed(config.throttleNetSpeed)
            .download()
            .also { downloadedTaskId ->
                Downloader.getInstance(appContext).forceDownloadIngoreRecommendSize(downloadedTaskId)
            }

        return 0
    }

    /**
     * 暂停下载，无论是在活跃状态还是等待状态，都能暂停
     */
    fun pauseDownload(url: String): Int {
        // The task id is found from url plus the save path resolved from the stored request; when
        // that path is empty nothing is paused, and the slot is freed later by the listener's
        // onPause.
        val active = activeTasks[url]
        val taskId = DownloadMonitor.resolveSavePath(
            appContext,
            active?.requestConfig?.filePath
        ).takeUnless { it.isEmpty() }
            ?.let { DownloadMonitor.getTaskId(appContext!!, url, it) }
        taskId?.let {
            Downloader.getInstance(appContext).pause(it)
        }

        // Always dropped from the queue and always returns 0, but the activeTasks entry stays so a
        // later resume can find its path.
        removePendingTask(url)
        return 0
    }

    /**
     * Returns 1000 with an onFailed callback when no save path resolves, otherwise 0, including
     * when no download record exists at all.
     */
    fun resumeDownload(url: String): Int {
        var activeTask = activeTasks[url]
        val savePath = DownloadMonitor.resolveSavePath(
            appContext,
            activeTask?.requestConfig?.filePath
        )
        val statusInfo = DownloadStatusInfo()

        if (savePath.isEmpty()) {
            statusInfo.status = 3
            statusInfo.errorCode = 1000
            statusInfo.errorMsg = "error_no_file_path"
            activeTask?.callback?.onFailed(statusInfo)
            return 1000
        }

        // An exact url and path match is tried first; failing that, the first record stored for
        // the url is used.
        var info = Downloader.getInstance(appContext).getDownloadInfo(url, savePath)

        if (info == null) {
            val infoList = Downloader.getInstance(appContext).getDownloadInfoList(url)
            if (infoList != null && infoList.size > 0) {
                info = infoList[0]
            }
        }

        info?.let {
            // A task that cannot be resumed is rebuilt from its stored fields and sent through
            // startDownload, which returns that call's result.
            if (!Downloader.getInstance(appContext).canResume(it.id)) {
                // 无法恢复，直接新开启一个任务
                return startDownload(
                    DownloadConfig.Builder(appContext!!, url)
                        .setFileName(it.name)
                        .setFilePath(it.savePath)
                        .setMD5(it.md5)
                        .setUrlList(it.backUpUrls)
                        .setExpectFileLength(it.expectFileLength)
                        .setOnlyWifi(it.isOnlyWifi)
                        .setThrottleNetSpeed(it.throttleNetSpeed)
                        .build(), activeTask?.callback
                )
            }

            if (downloadingCount.get() >= maxDownloadingCount.get()) {
                // A url with no stored request gets one rebuilt from the record with no callback,
                // so the queue can still start it later.
                if (activeTask == null) {
                    activeTask =
                        DownloadRequest(
                            DownloadConfig.Builder(appContext!!, url)
                                .setFileName(it.name)
                                .setFilePath(it.savePath)
                                .setMD5(it.md5)
                                .setUrlList(it.backUpUrls)
                                .setExpectFileLength(it.expectFileLength)
                                .setOnlyWifi(it.isOnlyWifi)
                                .setThrottleNetSpeed(it.throttleNetSpeed).build(), null
                        )
                }
                addPendingTask(activeTask)
                return 0
            }

            // Resuming here takes a slot like startDownload does, and onResume is then sent with
            // the record's current sizes.
            Downloader.getInstance(appContext).resume(it.id)
            statusInfo.status = 1
            downloadingCount.incrementAndGet()
            // The counted task needs this module's listener, which gives the slot back when it ends.
            Downloader.getInstance(appContext).setMainThreadListener(
                it.id,
                DownloadListenerImpl(activeTask?.callback)
            )
            statusInfo.currentUrl = it.connectionUrl
            statusInfo.filePath = it.savePath
            statusInfo.downloadedSize = it.curBytes
            statusInfo.totalSize = it.totalBytes
            if (it.totalBytes != 0L) {
                statusInfo.progress =
                    (it.curBytes * 1.0 / it.totalBytes).toFloat()
            }

            // The status sent here is built fresh from the record, not the listener's reused
            // object.
            activeTask?.callback?.onResume(statusInfo)
        }

        return 0
    }

    /**
     * 取消下载，无论是在活跃状态还是等待状态，都能取消
     */
    fun cancelDownload(url: String): Int {
        // Cancel frees the queue entry and the activeTasks entry; the running task's slot is freed
        // by onCanceled.
        val active = activeTasks[url]
        val taskId = DownloadMonitor.resolveSavePath(
            appContext,
            active?.requestConfig?.filePath
        ).takeUnless { it.isEmpty() }
            ?.let { DownloadMonitor.getTaskId(appContext!!, url, it) }
        taskId?.let {
            Downloader.getInstance(appContext).cancel(it)
        }
        removePendingTask(url)
        activeTasks.remove(url)
        return 0
    }

    /**
     * Uses the same lookup as resumeDownload, so with no exact path match the first record for the
     * url is returned.
     */
    fun getDownloadData(url: String): DownloadData? {
        val activeTask = activeTasks[url]
        val resolvedSavePath = DownloadMonitor.resolveSavePath(
            appContext,
            activeTask?.requestConfig?.filePath
        )
        var info = Downloader.getInstance(appContext)
            .getDownloadInfo(url, resolvedSavePath)
        if (info == null) {
            val infoList = Downloader.getInstance(appContext).getDownloadInfoList(url)
            if (infoList != null && infoList.size > 0) {
                info = infoList[0]
            }
        }

        return DownloadMonitor.toDownloadData(info)
    }

    /**
     * Has an effect only when a save path and task id resolve for the url; otherwise the call does
     * nothing.
     */
    fun setThrottleNetSpeed(url: String, bytesPerSecond: Long) {
        val active = activeTasks[url]
        val taskId = DownloadMonitor.resolveSavePath(
            appContext,
            active?.requestConfig?.filePath
        ).takeUnless { it.isEmpty() }
            ?.let { DownloadMonitor.getTaskId(appContext!!, url, it) }
        taskId?.let {
            Downloader.getInstance(appContext).setThrottleNetSpeed(it, bytesPerSecond)
        }
    }

    /**
     * 设置最大下载数量，取值范围为1到20
     */
    fun setMaxDownloadingCount(max: Int) {
        // 确保最小值为1
        val normalizedMax = max(1, max)
        // 上限为20个
        val finalMax = min(normalizedMax, 20)

        // The value is clamped to 1..20; for example -3 becomes 1, 50 becomes 20 and 7 stays 7.
        // Running tasks above a lowered limit are not stopped.
        maxDownloadingCount.set(finalMax)
    }

    fun getMaxDownloadingCount() = maxDownloadingCount.get()

    // 添加任务到等待队列
    private fun addPendingTask(request: DownloadRequest) {
        synchronized(pendingTasks) {
            // A repeated url replaces the earlier request but keeps its place in the queue, since
            // LinkedHashMap keeps the first insertion order.
            pendingTasks[request.requestConfig.url] = request
        }
    }

    // 从等待队列移除任务
    private fun removePendingTask(url: String) {
        synchronized(pendingTasks) {
            pendingTasks.remove(url)
        }
    }

    // 减少下载计数
    private fun decreaseDownloadingCount() {
        // Called once per ending task by the listener, whether it paused, cancelled, succeeded or
        // failed.
        val result = downloadingCount.decrementAndGet()

        // 添加校准：防止计数变为负值
        if (result < 0) {
            // A count of -1 is reset to 0 only if no other thread changed it in between; otherwise
            // the later value stands.
            downloadingCount.compareAndSet(result, 0)
        }

        Timber.tag("DownloadHelper")
            .i("decreaseDownloadingCount downloadingTaskCount = $downloadingCount, maxDownloadingTaskCount = $maxDownloadingCount")
    }

    // 开始下一个等待任务
    fun startNextPendingTask() {
        // The early check avoids taking the lock when no slot is free; startDownload re-checks and
        // can queue the task again.
        if (downloadingCount.get() >= maxDownloadingCount.get()) return
        var task: DownloadRequest? = null

        synchronized(pendingTasks) {

            if (pendingTasks.isEmpty()) return

            // 获取并移除下一个等待任务
            val iterator = pendingTasks.entries.iterator()
            if (iterator.hasNext()) {
                val entry = iterator.next()
                // The first entry in insertion order is taken, so waiting requests start oldest
                // first.
                pendingTasks.remove(entry.key)
                task = entry.value
            }
        }
        task?.let {
            // Called outside the lock so startDownload can call addPendingTask without holding
            // pendingTasks across the downloader calls.
            startDownload(it.requestConfig, it.callback)
        }
    }

    /**
     * 自定义DownloadListener 接口包装了以下逻辑
     *
     * 1. 在不同状态下转为业务需要的状态
     *
     * 2. 告知下载工具类下载已结束，供下载工具类开始其他下载 以及 根据下载队列的个数决定是否开启另一个下载
     *
     * 3. 业务上传递下载状态信息，供业务调用方使用
     */
    internal class DownloadListenerImpl(
        // 内部持有的回调接口
        private val downstream: IDownloadListener?
    ) : AbsDownloadListener() {
        // 复用的状态对象，避免重复创建
        private val statusInfo = DownloadStatusInfo()

        override fun onStart(info: DownloadInfo) {
            super.onStart(info)

            // The single statusInfo is reused across callbacks, so fields set earlier, such as
            // sizes, are still present in later pause or cancel reports.
            info.run {
                // 复用状态对象，只更新需要的字段
                statusInfo.status = 1
                statusInfo.currentUrl = connectionUrl
                statusInfo.filePath = savePath
                // Clears any message left from an earlier failure reported through this listener.
                statusInfo.errorMsg = null

                // 使用安全调用操作符
                downstream?.onStart(statusInfo)
            }
        }

        override fun onProgress(info: DownloadInfo) {
            super.onProgress(info)

            info.run {
                // 复用状态对象
                statusInfo.status = 1
                statusInfo.downloadedSize = curBytes
                statusInfo.totalSize = totalBytes

                // A zero total keeps the last progress value instead of dividing by zero.
                if (totalBytes != 0L) {
                    statusInfo.progress = (curBytes * 1.0 / totalBytes).toFloat()
                }

                downstream?.onProgress(statusInfo)
            }
        }

        /**
         * onPause and onCanceled give back the slot before notifying, then try the next queued
         * request.
         */
        override fun onPause(info: DownloadInfo?) {
            super.onPause(info)

            // 减少下载计数，之后判断是否开始下一个等待的任务
            decreaseDownloadingCount()

            // Only the status changes here; url, path and sizes are whatever the last start or
            // progress callback stored.
            statusInfo.status = 4
            downstream?.onPause(statusInfo)

            startNextPendingTask()
        }

        override fun onCanceled(info: DownloadInfo?) {
            super.onCanceled(info)

            // 减少下载计数，之后判断是否开始下一个等待的任务
            decreaseDownloadingCount()

            statusInfo.status = 5
            downstream?.onCanceled(statusInfo)

            startNextPendingTask()
        }

        override fun onSuccessed(info: DownloadInfo) {
            super.onSuccessed(info)

            Timber.tag("DownloadHelper")
                .i("DownloadListenerImpl onSucceed, url = ${info.url}, curBytes = ${info.curBytes}, totalBytes = ${info.totalBytes}")

            // 减少下载计数，同时判断是否开始下一个等待的任务
            decreaseDownloadingCount()
            // The slot is released and the next request started before the caller sees success.
            startNextPendingTask()

            // 更新状态信息
            statusInfo.run {
                currentUrl = info.connectionUrl
                status = 2
                // The downloaded size is set to the total, so the success report shows a full
                // count even if the last progress report did not.
                downloadedSize = info.totalBytes
                totalSize = info.totalBytes
                progress = 1.0f
            }

            downstream?.onSuccess(statusInfo)
            DownloadMonitor.reportEvent(0, info.connectionUrl)
        }

        override fun onFailed(info: DownloadInfo, e: BaseException) {

            Timber.tag("DownloadHelper")
                .e("DownloadListenerImpl onFailed, url = ${info.url}, errorCode = ${e.errorCode}, errorMsg = ${e.errorMessage}, curBytes = ${info.curBytes}, totalBytes = ${info.totalBytes}")

            // The raw library error is logged and reported before it is mapped to this module's
            // codes.
            super.onFailed(info, e)

            // 减少下载计数，之后判断是否开始下一个等待的任务
            decreaseDownloadingCount()

            DownloadMonitor.reportEvent(
                1,
                info.connectionUrl,
                e.errorCode,
                e.errorMessage
            )

            // 根据错误码映射到对应的错误类型
            val (errorCode, errorMsg) = when (e.errorCode) {
                // For example library code 1023 or 1048 maps to 2202 "error_time_out"; unlisted
                // codes fall to 2299 when the library classes them as network errors, otherwise
                // 9999.
                1004 -> {
                    2300 to "error_http_data"
                }

                1011 -> {
                    2301 to "error_https_data"
                }

                1013 -> {
                    2201 to "error_only_wifi"
                }

                1023, 1048 -> {
                    2202 to "error_time_out"
                }

                1034 -> {
                    2400 to "error_md5_invalid"
                }

                1070 -> {
                    2401 to "error_check_file_length_failed"
                }

                1006 -> {
                    2100 to "error_insufficient_space"
                }

                1049 -> {
                    2200 to "error_network_not_available"
                }

                else -> {
                    if (DownloadUtils.isNetworkError(e)) {
                        2299 to "error_unknown_network"
                    } else {
                        9999 to "error_unknown"
                    }
                }
            }

            // 更新状态信息
            statusInfo.apply {
                // Sizes and url stay from earlier callbacks; only status and the mapped error
                // change.
                status = 3
                this.errorCode = errorCode
                this.errorMsg = errorMsg
            }

            downstream?.onFailed(statusInfo)

            // Starting the next request comes after the failure is delivered, unlike onSuccessed.
            startNextPendingTask()
        }
    }

    /**
     * Pairs a config with its caller listener for the queue and for activeTasks; as a data class,
     * two requests are equal when both config and callback are equal.
     */
    data class DownloadRequest(
        val requestConfig: DownloadConfig,
        val callback: IDownloadListener?
    ) {
        /**
         * Prints under the name DownloadTask rather than the class name.
         */
        override fun toString(): String =
            "DownloadTask(configInfo=$requestConfig, callback=$callback)"
    }
}
