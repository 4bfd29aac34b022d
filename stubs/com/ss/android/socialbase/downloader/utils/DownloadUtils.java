// Stand-in for the downloader engine that DownloadHelper drives (no registry serves it); see README.
package com.ss.android.socialbase.downloader.utils;

import com.ss.android.socialbase.downloader.exception.BaseException;

public final class DownloadUtils {
  private DownloadUtils() {}

  /** Whether the failure came from the network: a broken read, a time-out, no host, an HTTP error. */
  public static boolean isNetworkError(BaseException e) {
    switch (e.getErrorCode()) {
      case 1004: case 1011: case 1023: case 1048: case 1049: case BaseException.HTTP_STATUS:
        return true;
      default:
        return false;
    }
  }
}
