// Stand-in for the downloader engine that DownloadHelper drives (no registry serves it); see README.
package com.ss.android.socialbase.downloader.model;

import java.util.List;

/**
 * The record of one download. Status: -1 failed, -2 paused, -3 succeeded, -4 canceled, positive
 * while running.
 */
public class DownloadInfo {
  protected int id;
  protected String name;
  protected String url;
  protected volatile String connectionUrl;
  protected String savePath;
  protected volatile long curBytes;
  protected volatile long totalBytes;
  protected volatile int status;
  protected String md5;
  protected List<String> backUpUrls;
  protected long expectFileLength;
  protected boolean onlyWifi;
  protected volatile long throttleNetSpeed;

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  /** The url in use: the main one or a backup. */
  public String getConnectionUrl() {
    return connectionUrl;
  }

  /** The folder. */
  public String getSavePath() {
    return savePath;
  }

  public long getCurBytes() {
    return curBytes;
  }

  public long getTotalBytes() {
    return totalBytes;
  }

  public int getStatus() {
    return status;
  }

  public boolean isDownloadingStatus() {
    return status > 0;
  }

  public String getMd5() {
    return md5;
  }

  public List<String> getBackUpUrls() {
    return backUpUrls;
  }

  public long getExpectFileLength() {
    return expectFileLength;
  }

  public boolean isOnlyWifi() {
    return onlyWifi;
  }

  public long getThrottleNetSpeed() {
    return throttleNetSpeed;
  }
}
