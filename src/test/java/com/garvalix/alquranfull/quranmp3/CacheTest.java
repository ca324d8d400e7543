/*
 * Exercises AudioCacheService and its helper services against a PodcastHostServer started on the
 * stubs/files folder. AsyncTasks run inline, and external storage is reported mounted. Each test
 * starts the cache service in a ServiceHost, and host.run drives the queued service work through
 * to its end. Progress, cancel and ringtone broadcasts are collected for checks. The tests cover
 * file contents, states, the foreground state, the saved cache files and the default ringtone.
 */
package com.garvalix.alquranfull.quranmp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.garvalix.alquranfull.quranmp3.CacheItem.CacheState;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import podcasthost.PodcastHostServer;

/** Downloads, cancels, saves, deletes and sets as ringtone as the screens' menus start them. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
  private static final String PKG = "com.garvalix.alquranfull.quranmp3";
  /**
   * sample.wav is served from stubs/files; the tests compare the downloaded bytes with that file.
   */
  private static final String URL = "http://podcast.example/Podcast11049/sample.wav";
  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };
  private PodcastHostServer server;
  private ServiceHost host;
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // AsyncTasks run at once on the calling thread instead of a background pool, so their results
    // are in place when the step that started them returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    server = PodcastHostServer.start(new File("stubs/files"));
    startService();
  }

  @After
  public void tearDown() throws Exception {
    server.stop();
  }

  /** Starts the cache service in a new process, which holds no cache map and hears no older service. */
  private void startService() throws Exception {
    // The support library keeps one broadcast manager per class loader, and Robolectric shares that
    // between tests: a fresh one leaves the services of earlier tests and processes deaf.
    Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
    IntentFilter filter = new IntentFilter(PKG + ".FileDownloader.broadcast.PROGRESS");
    filter.addAction(PKG + ".FileDownloader.broadcast.CANCELLED");
    filter.addAction(PKG + ".SetRingtoneService.RINGTONE_SET");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    // Both cache files are registered before the service starts, because tests select and merge
    // them; selectFile then loads the shared one and host.run completes that load.
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache("Podcast11049_cache.dat", null);
    host = new ServiceHost();
    service = host.service(AudioCacheService.class);
    service.selectFile("audio_cache.dat");
    host.run();
  }

  private byte[] sample() throws Exception {
    return Files.readAllBytes(new File("stubs/files/sample.wav").toPath());
  }

  /**
   * Queues the download, runs it to its end with host.run, and returns the path the cache assigns.
   * That file may not exist if the download failed.
   */
  private File download(String url) {
    assertTrue(service.downloadFile(url, false));
    host.run();
    return new File(service.getFilePath(url));
  }

  @Test
  public void downloadReachesDownloadedWithTheBytesOnDisk() throws Exception {
    File file = download(URL);
    assertEquals(CacheState.DOWNLOADED, service.getStatus(URL));
    assertTrue(service.isCached(URL));
    assertArrayEquals(sample(), Files.readAllBytes(file.toPath()));
    // The last broadcast is a progress update whose byte count and total both equal the sample's
    // length, so the final update reports completion.
    Intent progress = broadcasts.get(broadcasts.size() - 1);
    assertEquals(PKG + ".FileDownloader.broadcast.PROGRESS", progress.getAction());
    assertEquals(sample().length, progress.getLongExtra(PKG + ".extra.PROGRESS_BYTES", 0));
    assertEquals(sample().length, progress.getLongExtra(PKG + ".extra.TOTAL_BYTES", 0));
  }

  @Test
  public void htmlAnswerIsRefused() {
    // 7.html is an HTML answer, so the entry ends in ERROR and no file is left at its path.
    File file = download("http://podcast.example/7.html");
    assertEquals(CacheState.ERROR, service.getStatus("http://podcast.example/7.html"));
    assertFalse(file.exists());
  }

  @Test
  public void requestsThatEndWithoutANewFileLeaveTheForeground() {
    download(URL);
    assertTrue(service.downloadFile(URL, false));
    assertTrue(shadowOf(service).isForegroundStopped());
    // The download fails after the screen has switched to another cache file.
    assertTrue(service.downloadFile("http://podcast.example/7.html", false));
    service.selectFile("Podcast11049_cache.dat");
    host.run();
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelOfAQueuedDownloadLetsItFinish() {
    assertTrue(service.downloadFile(URL, false));
    service.cancelDownload(URL);
    host.run();
    assertEquals(CacheState.DOWNLOADED, service.getStatus(URL));
  }

  /** A host that sends half of the body, then waits until the test lets it send the rest. */
  @Test
  public void cancelStopsTheRunningDownload() throws Exception {
    final CountDownLatch halfSent = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    // Port 0 picks a free port. The thread answers one request with headers for a 2000-byte body,
    // sends 1000 bytes, signals halfSent and then waits for release.
    final ServerSocket slowHost = new ServerSocket(0);
    new Thread(() -> {
      try (Socket client = slowHost.accept()) {
        client.getInputStream().read(new byte[4096]);
        OutputStream out = client.getOutputStream();
        out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nContent-Length: 2000\r\n\r\n".getBytes());
        out.write(new byte[1000]);
        out.flush();
        halfSent.countDown();
        release.await();
        out.write(new byte[1000]);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }).start();
    // Sets http.proxyPort to the slow host's port so that this download reaches the thread above
    // instead of the stubs host.
    System.setProperty("http.proxyPort", String.valueOf(slowHost.getLocalPort()));
    String url = "http://podcast.example/slow.mp3";
    assertTrue(service.downloadFile(url, false));
    // The test calls FileDownloader's onStartCommand itself with the intent the cache service
    // started, so it decides when the download begins and when the cancel arrives.
    FileDownloader downloader = host.service(FileDownloader.class);
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    assertTrue(halfSent.await(10, TimeUnit.SECONDS));

    service.cancelDownload(url);
    // The cancel reaches FileDownloader as another started-service intent, handed over with a new
    // start id.
    downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
    // What the system does on stopSelf.
    downloader.onDestroy();
    // Releasing the host only after the destroy makes the rest of the body arrive after the
    // cancel; the loop waits up to 500 × 10 ms = 5 s for the second broadcast.
    release.countDown();
    for (int i = 0; i < 500 && broadcasts.size() < 2; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    slowHost.close();
    // Exactly two broadcasts are expected, and neither the target file nor its .part file may
    // remain.
    assertEquals(2, broadcasts.size());
    assertEquals(CacheState.CANCELLED, service.getStatus(url));
    assertFalse(new File(service.getFilePath(url)).exists());
    assertFalse(new File(service.getFilePath(url) + ".part").exists());
  }

  @Test
  public void cacheSavedByOneServiceIsReadByTheNext() throws Exception {
    File file = download(URL);
    SystemClock.sleep(1000);
    service.setProgressAndStatus(URL, 4321, CacheState.PAUSED);
    AudioCacheService.requestSaveCache(app, service);
    host.run();

    startService();
    assertTrue(service.isCached(URL));
    assertEquals(CacheState.PAUSED, service.getStatus(URL));
    assertEquals(4321, service.getProgress(URL));
    assertEquals(file.getPath(), service.getFilePath(URL));
  }

  @Test
  public void podcastCacheIsMergedIntoTheSharedOneAndDropped() throws Exception {
    service.selectFile("Podcast11049_cache.dat");
    host.run();
    service.setProgressAndStatus(URL, 99, CacheState.PAUSED);
    // Switching files saves the old one.
    service.selectFile("audio_cache.dat");
    host.run();
    assertTrue(app.getFileStreamPath("Podcast11049_cache.dat").exists());

    startService();
    service.loadAndMerge("Podcast11049_cache.dat");
    host.run();
    assertEquals(CacheState.PAUSED, service.getStatus(URL));
    assertEquals(99, service.getProgress(URL));
    assertFalse(app.getFileStreamPath("Podcast11049_cache.dat").exists());
  }

  @Test
  public void deleteRemovesTheFileAndTheState() {
    File file = download(URL);
    assertTrue(service.deleteFile(URL));
    host.run();
    assertFalse(file.exists());
    assertFalse(service.isCached(URL));
    assertEquals(CacheState.READY, service.getStatus(URL));
  }

  @Test
  public void downloadedTrackIsSetAsTheRingtone() throws Exception {
    download(URL);
    // The menu's own request; the host now answers 404, so the copy must come from the cache.
    server.stop();
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(PKG + ".SetRingtoneService.AUDIO_ITEM",
        new AudioItem(URL, "Sample", "", "", "", "", 0, AudioItem.Type.REMOTE));
    intent.putExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER", "");
    intent.putExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
    app.startService(intent);
    host.run();

    assertEquals(PKG + ".SetRingtoneService.RINGTONE_SET", broadcasts.get(broadcasts.size() - 1).getAction());
    Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
    InputStream in = app.getContentResolver().openInputStream(ringtone);
    // One spare byte lets the read return more than the sample's length if the copy were longer,
    // which the count check would then catch.
    byte[] copy = new byte[sample().length + 1];
    assertEquals(sample().length, in.read(copy));
    in.close();
    assertArrayEquals(sample(), Arrays.copyOf(copy, sample().length));
  }
}
