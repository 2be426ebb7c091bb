/*
 * Plays stored books through the player screen and the shared playback service, and checks the
 * audio source, the controls, chapter changes, saved position, the mini player, the notification,
 * audio focus and error toasts. Every test first stores a book, then `play` opens `PlayerActivity`
 * with `reset` and waits until the service reports playing. The helpers reach the service through
 * the manager singleton and read the service's private `mediaPlayer` through reflection.
 * Robolectric's media player shadow then exposes the data source and lets tests set the position
 * directly.
 */
package com.obdatra.app;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.app.PendingIntent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.obdatra.app.Business.Service.MediaPlaybackService;
import com.obdatra.app.Business.Service.MediaPlaybackServiceManager;
import com.obdatra.app.Model.Constants.AppConfig;
import com.obdatra.app.Model.CustomObjects.PurchasedBookObject;
import com.obdatra.app.Model.DatabaseAccess.PurchasedBooksDataManager;
import com.obdatra.app.UI.BookDetail.PurchasedBooks.PurchasedBooksActivity;
import com.obdatra.app.UI.Dashboard.DashboardActivity;
import com.obdatra.app.UI.MyBooks.MyBooksActivity;
import com.obdatra.app.UI.Splash.LauncherActivity;
import com.obdatra.app.UI.Player.PlayerActivity;
import com.obdatra.stubs.BookStoreServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private PlayerActivity player;

    /**
     * All playback state lives in this singleton, so every test sees the same manager and the
     * service it holds.
     */
    private static MediaPlaybackServiceManager manager() {
        return MediaPlaybackServiceManager.getInstance();
    }

    private MediaPlaybackService service() {
        return manager().getService();
    }

    /**
     * Reads the service's private `mediaPlayer` field, so this breaks if that field is renamed.
     */
    private MediaPlayer mediaPlayer() {
        return ReflectionHelpers.getField(service(), "mediaPlayer");
    }

    /**
     * The shadow keeps the source in a private `dataSource` field. Its string form is the file
     * path, so tests can check it with `endsWith` or compare it to a full path.
     */
    private String source() {
        return ReflectionHelpers.getField(shadowOf(mediaPlayer()).getDataSource(), "dataSource").toString();
    }

    private String text(int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** Opens the player on a downloaded book, as My Books does, and waits until it plays. */
    private PlayerActivity play(PurchasedBookObject book) throws Exception {
        player = show(PlayerActivity.class, new Intent(context, PlayerActivity.class).putExtra("reset", true).putExtra("book", book));
        waitFor(() -> service().isPlaying());
        return player;
    }

    /**
     * Runs queued main-thread work after the click, so its effect on the service can be asserted
     * at once.
     */
    private void click(int id) throws Exception {
        player.findViewById(id).performClick();
        idle();
    }

    @Test
    public void aPublicBookPlaysItsFileAndANonPublicOneIsDecryptedFirst() throws Exception {
        // Book 104 is not public, so the player plays a decrypted copy at the app's
        // decrypted-audio path instead of the chapter file.
        play(downloadFreeBook(104));
        assertEquals(AppConfig.getDecryptedAudioPath(context), source());
        // The decrypted file must be exactly as long as the stub server's clip for chapter 1011,
        // whose argument works out as 35 + (1011 % 4) * 10 = 35 + 3 * 10 = 65.
        assertEquals(BookStoreServer.silentMp3(35 + 1011 % 4 * 10).length, new File(AppConfig.getDecryptedAudioPath(context)).length());
        waitFor(() -> !text(R.id.txtEndTime).isEmpty());
        // The seek bar counts in seconds, so its maximum is the duration in milliseconds divided
        // by 1000.
        assertEquals(mediaPlayer().getDuration() / 1000, ((android.widget.SeekBar) player.findViewById(R.id.seekPlayer)).getMax());

        PurchasedBookObject book = downloadFreeBook(101);
        player = show(PlayerActivity.class, new Intent(context, PlayerActivity.class).putExtra("reset", true).putExtra("book", book));
        // Book 101 is public, so its chapter file `Books/101/1001.mp3` is played straight from
        // storage.
        waitFor(() -> service().isPlaying() && source().endsWith("1001.mp3"));
        assertEquals(new File(context.getFilesDir(), "Books/101/1001.mp3").getPath(), source());
        assertEquals("Chapter 1", text(R.id.txtPlayerChapterName));
        assertEquals("Pride and Prejudice", player.getSupportActionBar().getTitle());
    }

    @Test
    public void theControlsPauseSeekSkipAndPickChapters() throws Exception {
        play(downloadFreeBook(101));
        // Moves playback to 12 s, so pausing has a known position to save as the book's time
        // stamp.
        shadowOf(mediaPlayer()).setCurrentPosition(12000);
        click(R.id.imgBtnPlay);
        assertFalse(service().isPlaying());
        assertEquals(mediaPlayer().getCurrentPosition(), PurchasedBooksDataManager.getInstance().getTimeStamp(context, 101));
        click(R.id.imgBtnPlay);
        assertTrue(service().isPlaying());

        // Forward moves 30 s ahead (12 s to 42 s), and backward moves 30 s back again.
        click(R.id.imgBtnForward);
        assertEquals(42, mediaPlayer().getCurrentPosition() / 1000);
        click(R.id.imgBtnBackward);
        assertEquals(12, mediaPlayer().getCurrentPosition() / 1000);

        // On the first chapter, Previous is disabled.
        assertFalse(player.findViewById(R.id.imgBtnPrev).isEnabled());
        click(R.id.imgBtnNext);
        waitFor(() -> service().isPlaying() && source().endsWith("1002.mp3"));
        assertEquals("Chapter 2", text(R.id.txtPlayerChapterName));
        click(R.id.imgBtnPrev);
        waitFor(() -> service().isPlaying() && source().endsWith("1001.mp3"));

        // The chapter list sits in a dialog that is never laid out in this test, so it is measured
        // and laid out by hand; without that the `RecyclerView` has no child views to click.
        click(R.id.btnPlayerChapters);
        Dialog chapters = ShadowDialog.getLatestDialog();
        RecyclerView list = (RecyclerView) chapters.findViewById(R.id.recyclerExtChapterList);
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1000);
        // Child 3 is the fourth chapter, 1004. It is the last one, so Next turns disabled and the
        // stored current chapter index becomes 3.
        list.getChildAt(3).performClick();
        waitFor(() -> service().isPlaying() && source().endsWith("1004.mp3"));
        assertFalse(player.findViewById(R.id.imgBtnNext).isEnabled());
        assertEquals(3, PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 101).getCurrentChapter());
    }

    @Test
    public void theEndOfAChapterPlaysTheNextAndTheLastEndsTheBook() throws Exception {
        PurchasedBookObject book = downloadFreeBook(102);
        play(book);
        // Seeking to 10 ms before the end lets the chapter finish, and completion starts the next
        // chapter (1005 to 1006).
        mediaPlayer().seekTo(mediaPlayer().getDuration() - 10);
        waitFor(() -> source().endsWith("1006.mp3") && service().isPlaying());
        // Jumps straight to index 2 (1007), the last chapter of book 102.
        manager().startChapter(context, manager().getCurrentBook(context).getChapterList().get(2));
        waitFor(() -> source().endsWith("1007.mp3") && service().isPlaying());
        mediaPlayer().seekTo(mediaPlayer().getDuration() - 10);
        // When the last chapter ends, playback stops and the book's current chapter is reset to
        // index 0. Play then starts again from 1005.
        waitFor(manager()::isLastChapterFinished);
        assertFalse(service().isPlaying());
        assertEquals(0, PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 102).getCurrentChapter());
        click(R.id.imgBtnPlay);
        waitFor(() -> source().endsWith("1005.mp3") && service().isPlaying());
    }

    @Test
    public void theBookResumesAtItsChapterAndPositionAfterARestart() throws Exception {
        play(downloadFreeBook(102));
        click(R.id.imgBtnNext);
        waitFor(() -> service().isPlaying() && source().endsWith("1006.mp3"));
        // Chapter 1006 at 15 s is the state that pausing saves and that the restart below must
        // restore.
        shadowOf(mediaPlayer()).setCurrentPosition(15000);
        click(R.id.imgBtnPlay);

        // After a simulated process restart, the launcher goes to the dashboard and the service
        // reloads 1006 at 15 s, paused.
        freshProcess();
        show(LauncherActivity.class, new Intent(context, LauncherActivity.class));
        assertEquals(DashboardActivity.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(source().endsWith("1006.mp3"));
        assertEquals(15, mediaPlayer().getCurrentPosition() / 1000);
        assertFalse(service().isPlaying());
    }

    @Test
    public void theMiniPlayerShowsTheBookTogglesAndOpensThePlayer() throws Exception {
        PurchasedBookObject book = downloadFreeBook(101);
        play(book);
        // The dashboard's `fragAudio` card is the mini player; it shows the book title and the
        // current chapter name.
        DashboardActivity home = show(DashboardActivity.class, new Intent(context, DashboardActivity.class));
        View card = home.findViewById(R.id.fragAudio);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Pride and Prejudice", ((TextView) card.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Chapter 1", ((TextView) card.findViewById(R.id.txtDescription)).getText().toString());
        card.findViewById(R.id.ibtnPlay).performClick();
        idle();
        assertFalse(service().isPlaying());
        card.findViewById(R.id.ibtnPlay).performClick();
        idle();
        assertTrue(service().isPlaying());
        // Tapping the card itself, not its button, opens the full player.
        card.performClick();
        assertEquals(PlayerActivity.class.getName(), nextActivity().getComponent().getClassName());

        // Three more screens are shown, ending with a new dashboard. Each screen left behind must
        // have removed its mini player fragment and hidden its `fragAudio` container.
        MyBooksActivity myBooks = show(MyBooksActivity.class, new Intent(context, MyBooksActivity.class));
        PurchasedBooksActivity owned = show(PurchasedBooksActivity.class, new Intent(context, PurchasedBooksActivity.class).putExtra("Object", book));
        show(DashboardActivity.class, new Intent(context, DashboardActivity.class));
        for (android.support.v4.app.FragmentActivity paused : new android.support.v4.app.FragmentActivity[]{home, myBooks, owned}) {
            assertEquals(0, paused.getSupportFragmentManager().getFragments().size());
            assertEquals(View.GONE, paused.findViewById(R.id.fragAudio).getVisibility());
        }
    }

    @Test
    public void thePlayerNotificationShowsTheBookAndControlsPlayback() throws Exception {
        play(downloadFreeBook(101));
        Notification playing = shadowOf(service()).getLastForegroundNotification();
        // The expanded notification layout is inflated here so its text fields can be read.
        View content = playing.bigContentView.apply(context, new android.widget.FrameLayout(context));
        assertEquals("Pride and Prejudice", ((TextView) content.findViewById(R.id.txtNotificationBookName)).getText().toString());
        assertEquals("Chapter 1", ((TextView) content.findViewById(R.id.txtNotificationAuthorName)).getText().toString());
        // Tapping the notification opens the player with `fromNotification` set.
        Intent tap = shadowOf(playing.contentIntent).getSavedIntent();
        assertEquals(PlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        // `FLAG_NO_CREATE` returns only the broadcast the service already registered (request code
        // 0, same action); if there is none it returns null and `send` fails. Each send switches
        // between pause and play.
        PendingIntent.getBroadcast(context, 0, new Intent("com.obdatra.pro1.AUDIO_CONTROL"), PendingIntent.FLAG_NO_CREATE).send();
        idle();
        assertFalse(service().isPlaying());
        // While paused, notification 9 loses `FLAG_ONGOING_EVENT`, so it can be swiped away.
        Notification paused = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9);
        assertFalse((paused.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        PendingIntent.getBroadcast(context, 0, new Intent("com.obdatra.pro1.AUDIO_CONTROL"), PendingIntent.FLAG_NO_CREATE).send();
        idle();
        assertTrue(service().isPlaying());
    }

    @Test
    public void aRepeatedStartOfTheServiceKeepsThePlayingChapterUnderControl() throws Exception {
        play(downloadFreeBook(101));
        // A second `startService` must not stop playback or register the control receiver again,
        // so exactly one registered filter has the control action.
        context.startService(new Intent(context, MediaPlaybackService.class));
        idle();
        assertTrue(service().isPlaying());
        int controls = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            controls += receiver.intentFilter.hasAction("com.obdatra.pro1.AUDIO_CONTROL") ? 1 : 0;
        }
        assertEquals(1, controls);
        // The control broadcast with `action` 3 pauses playback.
        context.sendBroadcast(new Intent("com.obdatra.pro1.AUDIO_CONTROL").putExtra("action", 3));
        idle();
        assertFalse(service().isPlaying());
    }

    @Test
    public void focusLossAndUnpluggedHeadphonesPauseAndDuckingLowersTheVolume() throws Exception {
        play(downloadFreeBook(101));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Takes the listener from the service's last focus request and calls it directly to
        // simulate focus changes.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Ducking lowers the volume to 0.3, and gaining focus again brings it back to 1.0.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.3f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(mediaPlayer()).getLeftVolume(), 0.001f);
        // Other audio is marked active before the permanent focus loss, which then pauses
        // playback.
        shadowOf(audio).setIsMusicActive(true);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service().isPlaying());

        click(R.id.imgBtnPlay);
        assertTrue(service().isPlaying());
        // The "becoming noisy" broadcast, sent when headphones are unplugged, pauses playback.
        context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(service().isPlaying());
    }

    @Test
    public void aMissingFileAWrongKeyAndAMediaErrorAreReported() throws Exception {
        PurchasedBookObject book = downloadFreeBook(101);
        // Chapter 2's file is deleted, and the shadow is told to throw `IOException` for that
        // source, so moving to it shows the "file not found" toast.
        String missing = book.getChapterList().get(1).getLocalUrl();
        new File(missing).delete();
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, Uri.parse(missing)), new java.io.IOException("no file"));
        play(book);
        click(R.id.imgBtnNext);
        waitFor(() -> context.getString(R.string.player_activity_file_not_found).equals(ShadowToast.getTextOfLatestToast()));

        String third = book.getChapterList().get(2).getLocalUrl();
        // 30 s of media with no preparation delay that reports a server-died error at 1 s.
        // Starting the third chapter therefore shows the server-error toast and stops playback.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(30000, 0);
        broken.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(third)), broken);
        manager().startChapter(context, manager().getCurrentBook(context).getChapterList().get(2));
        waitFor(() -> context.getString(R.string.player_activity_server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(service().isPlaying());

        PurchasedBookObject locked = downloadFreeBook(104);
        // A wrong stored key for book 104 makes decryption fail. The book is reloaded so the
        // intent carries that key, and opening it shows the decrypt-problem toast.
        PurchasedBooksDataManager.getInstance().updateBookDecryptionKey(context, 104, "not-the-key-0104");
        locked = PurchasedBooksDataManager.getInstance().getBookWithChaptersById(context, 104);
        show(PlayerActivity.class, new Intent(context, PlayerActivity.class).putExtra("reset", true).putExtra("book", locked));
        waitFor(() -> context.getString(R.string.player_activity_problem_decrypt).equals(ShadowToast.getTextOfLatestToast()));
    }
}
