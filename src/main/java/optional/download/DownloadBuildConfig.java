/*
 * Holds fixed build settings for the download module as compile-time constants, which Java inlines
 * into any code that reads them.
 */
package optional.download;

public final class DownloadBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE = "com.example.sdk.module.download";
  public static final String BUILD_TYPE = "release";
  public static final String REGION = "cn";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "2.10.0-dev125";
  /**
   * Holds the same string as VERSION_NAME.
   */
  public static final String SDK_VERSION = "2.10.0-dev125";
}
