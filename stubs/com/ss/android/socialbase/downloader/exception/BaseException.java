// Stand-in for the downloader engine that DownloadHelper drives (no registry serves it); see README.
package com.ss.android.socialbase.downloader.exception;

/** Why a download failed: a code that DownloadHelper maps, and a message. */
public class BaseException extends Exception {
  /** The stand-in's own code for an HTTP error status such as 404 or 500. */
  public static final int HTTP_STATUS = 1060;

  private final int errorCode;

  public BaseException(int errorCode, String errorMessage) {
    super(errorMessage);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return getMessage();
  }
}
