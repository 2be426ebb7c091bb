package com.obdatra.app;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obdatra.app.Business.ApplicationController;
import com.obdatra.app.Business.Downloader.DownloadManager;
import com.obdatra.app.Business.ServerConnector.VolleyGet;
import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.seltalor.downloader.Business.ServiceManager;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.obdatra.app.UI.BookDetail.NotPurchased.BookActivity;
import com.obdatra.app.UI.Splash.LauncherActivity;
import com.obdatra.stubs.BookStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the stand-ins up: the book store server, reached through the
 * JVM's HTTP proxy setting, and GreenMail on the SMTP host and port the app names (stubs/hosts).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BookStoreServer server;
    protected static GreenMail mail;
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private int startId;
    private ActivityController<?> screen;

    @Before
    public void startStandIns() throws Exception {
        serverUp();
        mail = new GreenMail(new ServerSetup(80, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        mail.start();
    }

    @After
    public void stopStandIns() {
        ApplicationController.getInstance().getRequestQueue().stop();
        server.stop();
        mail.stop();
    }

    /** Starts the book store server and points the app's HTTP at it. */
    public static void serverUp() throws Exception {
        server = new BookStoreServer("stubs/catalogue.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
    }

    /** Each test runs as a fresh process of the app would: no singleton survives the last test. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(MediaPlaybackServiceManager.class, "mediaPlaybackServiceManager", null);
        ReflectionHelpers.setStaticField(MediaPlaybackServiceManager.class, "currentBook", null);
        ReflectionHelpers.setStaticField(MediaPlaybackServiceManager.class, "isLastChapterFinished", false);
        ReflectionHelpers.setStaticField(MediaPlaybackService.class, "running", false);
        ReflectionHelpers.setStaticField(DownloadManager.class, "downloadManager", null);
        ReflectionHelpers.setStaticField(ServiceManager.class, "serviceManager", null);
        ReflectionHelpers.setStaticField(VolleyGet.class, "get", null);
        ReflectionHelpers.setStaticField(VolleyGet.class, "imageLoader", null);
    }

    @Before
    public void knowAudioLengths() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(audioLength(
                ReflectionHelpers.getField(source, "dataSource").toString()), 0));
    }

    /** The device's part: the length of a silent 32 kbit/s MP3 (36 ms a 144-byte frame). */
    public static int audioLength(String source) {
        long bytes;
        try {
            if (source.startsWith("http")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                bytes = connection.getContentLengthLong();
                connection.disconnect();
            } else {
                bytes = new File(source.replaceFirst("^file://", "")).length();
            }
        } catch (Exception e) {
            bytes = 0;
        }
        return (int) (bytes / 144 * 36);
    }

    /**
     * Lets the main looper run for a moment, its clock keeping pace with the real one, and creates
     * and starts each service the app started meanwhile, as the device would.
     */
    public void idle() throws Exception {
        destroyStopped();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(20);
        destroyStopped();
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<?> controller = services.get(serviceClass);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass, intent).create();
                services.put(serviceClass, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /** Destroys each service that was stopped, as the device does before anything else runs. */
    private void destroyStopped() throws Exception {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
            stopped(Class.forName(intent.getComponent().getClassName()));
        }
        for (Class<?> serviceClass : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(serviceClass).get()).isStoppedBySelf()) {
                stopped(serviceClass);
            }
        }
    }

    private void stopped(Class<?> serviceClass) {
        ServiceController<?> controller = services.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Lets the app run until the condition holds, while background work finishes. */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            idle();
        }
    }

    /** Waits for the next activity the app starts and returns its intent. */
    public Intent nextActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Shows the activity the intent names in front of the one shown before, as the device would. */
    public <T extends Activity> T show(Class<T> activityClass, Intent intent) {
        if (screen != null) {
            screen.pause().stop();
            if (screen.get().isFinishing()) {
                screen.destroy();
            }
        }
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        screen = controller;
        return controller.get();
    }

    /** The book screen for a book, reached as a push notification's tap reaches it. */
    public Intent bookScreen(long bookId) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferenceManager.getInstance().setFirstRun(context, false);
        show(LauncherActivity.class, new Intent(context, LauncherActivity.class)
                .putExtra("notificationType", 3).putExtra("ID", String.valueOf(bookId)));
        return nextActivity();
    }

    /** Gets the free book on its book screen and waits until its chapters are downloaded. */
    public PurchasedBookObject downloadFreeBook(final long bookId) throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        show(BookActivity.class, bookScreen(bookId)).findViewById(R.id.btnBookDetailsPrice).performClick();
        nextActivity();
        waitFor(() -> PurchasedBooksDataManager.getInstance().checkIfBookExists(context, bookId)
                && PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookId).isDownloaded()
                && !SharedPreferenceManager.getInstance().isDownloading(context));
        return PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, bookId);
    }
}
