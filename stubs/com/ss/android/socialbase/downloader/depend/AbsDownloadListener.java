// Stand-in for the downloader engine that DownloadHelper drives (no registry serves it); see README.
package com.ss.android.socialbase.downloader.depend;

import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

/** Callbacks of a download task, on the main looper; override those that are needed. */
public abstract class AbsDownloadListener {
  public void onStart(DownloadInfo info) {}

  public void onProgress(DownloadInfo info) {}

  public void onPause(DownloadInfo info) {}

  public void onCanceled(DownloadInfo info) {}

  public void onSuccessed(DownloadInfo info) {}

  public void onFailed(DownloadInfo info, BaseException e) {}
}
