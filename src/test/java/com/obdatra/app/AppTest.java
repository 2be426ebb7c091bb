package com.obdatra.app;

import android.os.Looper;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.obdatra.app.Business.ApplicationController;
import com.obdatra.stubs.BookStoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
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

    @Before
    public void startStandIns() throws Exception {
        server = new BookStoreServer("stubs/catalogue.json");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.start()));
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
     * Lets the main looper run, its clock keeping pace with the real one, until the condition
     * holds, while background work finishes.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
