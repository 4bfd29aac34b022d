// Stand-in for the downloader engine that DownloadHelper drives (no registry serves it); see README.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.ss.android.socialbase.downloader.depend.AbsDownloadListener;
import com.ss.android.socialbase.downloader.exception.BaseException;
import com.ss.android.socialbase.downloader.model.DownloadInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;

/**
 * Downloads over HTTP, one thread a task, and keeps a record a url and folder for the process.
 */
public final class Downloader {
  private static final Downloader INSTANCE = new Downloader();

  private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();

  public static Downloader getInstance(Context context) {
    return INSTANCE;
  }

  public static Task with(Context context) {
    return new Task(context);
  }

  public DownloadInfo getDownloadInfo(String url, String savePath) {
    return tasks.get(idOf(url, savePath));
  }

  /** A task's id follows from its url and folder, so they give the same record again. */
  private static int idOf(String url, String savePath) {
    return Objects.hash(url, savePath);
  }

  public List<DownloadInfo> getDownloadInfoList(String url) {
    List<DownloadInfo> list = new ArrayList<>();
    for (Task task : tasks.values()) {
      if (task.getUrl().equals(url)) {
        list.add(task);
      }
    }
    return list;
  }

  public boolean isDownloadSuccessAndFileNotExist(DownloadInfo info) {
    return info.getStatus() == -3 && !((Task) info).file().exists();
  }

  /** Whether the task is paused, failed or canceled. */
  public boolean canResume(int id) {
    Task task = tasks.get(id);
    int status = task == null ? 0 : task.getStatus();
    return status == -1 || status == -2 || status == -4;
  }

  public void pause(int id) {
    Task task = tasks.get(id);
    if (task != null) {
      task.stop(-2);
    }
  }

  /** Stops a running task, or cancels a paused one, and deletes the partial file. */
  public void cancel(int id) {
    Task task = tasks.get(id);
    if (task != null) {
      task.stop(-4);
    }
  }

  /** Goes on from the length of the partial file. */
  public void resume(int id) {
    tasks.get(id).start(true);
  }

  public void restart(int id) {
    tasks.get(id).start(false);
  }

  public void setMainThreadListener(int id, AbsDownloadListener listener) {
    tasks.get(id).listener = listener;
  }

  public void removeTaskMainListener(int id) {
    setMainThreadListener(id, null);
  }

  public void setThrottleNetSpeed(int id, long bytesPerSecond) {
    tasks.get(id).throttleNetSpeed(bytesPerSecond);
  }

  /** This downloader recommends no size, so there is nothing to force. */
  public void forceDownloadIngoreRecommendSize(int id) {}

  /** A download: built by {@link #with}, started by {@link #download}, then its record. */
  public static final class Task extends DownloadInfo implements Runnable {
    private final Context context;
    private volatile AbsDownloadListener listener;
    private int minProgressTimeMsInterval;
    private int retryCount;
    private boolean resume;
    // 0 while running, or the status that pause (-2) or cancel (-4) asks for.
    private volatile int stop;

    Task(Context context) {
      this.context = context;
    }

    public Task url(String url) {
      this.url = url;
      return this;
    }

    public Task backUpUrls(List<String> backUpUrls) {
      this.backUpUrls = backUpUrls;
      return this;
    }

    public Task name(String name) {
      this.name = name;
      return this;
    }

    public Task savePath(String savePath) {
      this.savePath = savePath;
      return this;
    }

    public Task md5(String md5) {
      this.md5 = md5;
      return this;
    }

    public Task minProgressTimeMsInterval(int minProgressTimeMsInterval) {
      this.minProgressTimeMsInterval = minProgressTimeMsInterval;
      return this;
    }

    public Task retryCount(int retryCount) {
      this.retryCount = retryCount;
      return this;
    }

    public Task mainThreadListener(AbsDownloadListener listener) {
      this.listener = listener;
      return this;
    }

    /** This downloader reports to no monitoring service. */
    public Task monitorScene(String monitorScene) {
      return this;
    }

    public Task needSDKMonitor(boolean needSDKMonitor) {
      return this;
    }

    public Task expectFileLength(long expectFileLength) {
      this.expectFileLength = expectFileLength;
      return this;
    }

    public Task onlyWifi(boolean onlyWifi) {
      this.onlyWifi = onlyWifi;
      return this;
    }

    public Task throttleNetSpeed(long throttleNetSpeed) {
      this.throttleNetSpeed = throttleNetSpeed;
      return this;
    }

    /** Starts the download and returns its id. */
    public int download() {
      id = idOf(url, savePath);
      INSTANCE.tasks.put(id, this);
      start(false);
      return id;
    }

    private void start(boolean resume) {
      this.resume = resume;
      stop = 0;
      status = 1;
      new Thread(this, "download-" + id).start();
    }

    /** Asks a running task to stop with the status; a paused one is canceled at once. */
    private void stop(int status) {
      if (isDownloadingStatus()) {
        stop = status;
      } else if (status == -4 && this.status == -2) {
        this.status = -4;
        file().delete();
      }
    }

    private File file() {
      return new File(savePath, name);
    }

    /** Calls the listener that the task has when the call runs on the main looper. */
    private void post(Consumer<AbsDownloadListener> call) {
      new Handler(Looper.getMainLooper()).post(() -> {
        AbsDownloadListener current = listener;
        if (current != null) {
          call.accept(current);
        }
      });
    }

    @Override
    public void run() {
      post(l -> l.onStart(this));
      List<String> urls = new ArrayList<>();
      urls.add(url);
      if (backUpUrls != null) {
        urls.addAll(backUpUrls);
      }
      for (int attempt = 0; ; attempt++) {
        connectionUrl = urls.get(attempt % urls.size());
        try {
          int end = fetch(resume && attempt == 0);
          if (end == -4) {
            file().delete();
          }
          status = end == 0 ? -3 : end;
          post(end == 0 ? l -> l.onSuccessed(this) : end == -2 ? l -> l.onPause(this) : l -> l.onCanceled(this));
          return;
        } catch (BaseException e) {
          if (attempt < retryCount && stop == 0) {
            continue;
          }
          status = -1;
          post(l -> l.onFailed(this, e));
          return;
        }
      }
    }

    /** One try: returns 0 when the file is complete and checked, or the stop status. */
    private int fetch(boolean resume) throws BaseException {
      File file = file();
      file.getParentFile().mkdirs();
      long from = resume && file.exists() ? file.length() : 0;
      boolean connected = false;
      HttpURLConnection connection = null;
      try {
        if (onlyWifi && !onWifi()) {
          throw new BaseException(1013, "the active network is not Wi-Fi");
        }
        connection = (HttpURLConnection) new URL(connectionUrl).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        if (from > 0) {
          connection.setRequestProperty("Range", "bytes=" + from + "-");
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
          throw new BaseException(BaseException.HTTP_STATUS, "http status " + code);
        }
        connected = true;
        if (code != HttpURLConnection.HTTP_PARTIAL) {
          from = 0;
        }
        long length = connection.getContentLengthLong();
        curBytes = from;
        totalBytes = length < 0 ? 0 : from + length;
        try (InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file, from > 0)) {
          byte[] buffer = new byte[8192];
          long lastProgress = System.currentTimeMillis();
          long windowStart = 0;
          long windowBytes = 0;
          long windowSpeed = -1;
          while (stop == 0) {
            long speed = throttleNetSpeed;
            // Under a limit, small reads keep each wait short.
            int max = speed > 0 ? (int) Math.min(buffer.length, Math.max(1, speed / 10)) : buffer.length;
            int n = in.read(buffer, 0, max);
            if (n < 0) {
              break;
            }
            out.write(buffer, 0, n);
            curBytes += n;
            long now = System.currentTimeMillis();
            if (speed != windowSpeed) {
              windowSpeed = speed;
              windowStart = now;
              windowBytes = 0;
            }
            windowBytes += n;
            if (speed > 0) {
              LockSupport.parkNanos((windowBytes * 1000 / speed - (now - windowStart)) * 1_000_000);
            }
            if (now - lastProgress >= minProgressTimeMsInterval) {
              lastProgress = now;
              post(l -> l.onProgress(this));
            }
          }
        }
        if (stop != 0) {
          return stop;
        }
        totalBytes = curBytes;
        if (expectFileLength > 0 && file.length() != expectFileLength) {
          throw new BaseException(1070, "length " + file.length() + " is not " + expectFileLength);
        }
        if (md5 != null && !md5.isEmpty() && !md5.equalsIgnoreCase(md5(file))) {
          throw new BaseException(1034, "the file's md5 is not " + md5);
        }
        return 0;
      } catch (SocketTimeoutException e) {
        throw new BaseException(connected ? 1048 : 1023, e.toString());
      } catch (IOException e) {
        if (!connected) {
          throw new BaseException(1049, e.toString());
        }
        throw new BaseException(connectionUrl.startsWith("https") ? 1011 : 1004, e.toString());
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      } finally {
        if (connection != null) {
          connection.disconnect();
        }
      }
    }

    private boolean onWifi() {
      NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
          .getActiveNetworkInfo();
      return network != null && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static String md5(File file) throws IOException, NoSuchAlgorithmException {
      MessageDigest digest = MessageDigest.getInstance("MD5");
      try (InputStream in = new DigestInputStream(new FileInputStream(file), digest)) {
        in.transferTo(OutputStream.nullOutputStream());
      }
      return String.format("%032x", new BigInteger(1, digest.digest()));
    }
  }
}
