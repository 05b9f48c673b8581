/*
 * Drives each of the four PlayerScreen activities under Robolectric, using shadowed MediaPlayer
 * and MediaMetadataRetriever. Media info and metadata registered per data source decide what each
 * player and tag read returns. A create listener collects every new player's shadow in players.
 * open() starts a screen with a VIEW intent, and trackInfo() taps the menu item. until() polls
 * because tags are read off the main thread. Dialogs and toasts are inspected through
 * Robolectric's shadows.
 */
package com.obsaTec;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.Window;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    private static final String SONG = "/music/song.mp3";
    /**
     * The Artist and Album lines are the same on every screen; the screens differ in their extra
     * tag and in how they label the path.
     */
    private static final String TAGS = "Artist: Nina\nAlbum: Blue\n";

    /** Each screen with the track info it shows for SONG. */
    private static final Object[][] SCREENS = {
            {Audioplayer.class, "Title: song.mp3\n" + TAGS + "Genre: Jazz\nPath: " + SONG},
            {AudioplayerActivity.class, "Title: song.mp3\n" + TAGS + "Genre: Jazz\nFile name: " + SONG},
            {Audioplayer_1589909815_88a6e07f34.class,
                    "Title: song.mp3\n" + TAGS + "Year: 1958\nLocation: " + SONG},
            {Audioplayer_1589910214_7c8e253fac.class, "File: " + SONG + "\n" + TAGS + "Title: Mood\nTime: 3:05"}};

    /**
     * Filled by the create listener; after a clear, index 0 is the player of the screen just
     * opened.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ActivityController<? extends PlayerScreen> controller;

    @Before
    public void listen() {
        // Set before each test so a player created during setup() is caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> this.players.add(shadow));
    }

    private PlayerScreen open(Object cls, Uri uri) {
        @SuppressWarnings("unchecked")
        Class<? extends PlayerScreen> screen = (Class<? extends PlayerScreen>) cls;
        // setup() drives the activity through create, start and resume; idling then runs whatever
        // the screen posted to the main thread.
        this.controller = Robolectric.buildActivity(screen, new Intent(Intent.ACTION_VIEW, uri)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return this.controller.get();
    }

    private static String text(PlayerScreen screen) {
        // The screen's only view is a TextView as the first child of the content frame; its text
        // is what every assertion reads.
        return ((TextView) screen.<android.view.ViewGroup>findViewById(android.R.id.content).getChildAt(0))
                .getText().toString();
    }

    private static Menu menu(PlayerScreen screen) {
        Menu menu = new RoboMenu(screen);
        // Fills the menu the way the framework does before the options panel opens.
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Picks Track info from the screen's options menu, as Android does when it is tapped. */
    private static void trackInfo(PlayerScreen screen) {
        Menu menu = menu(screen);
        assertEquals("Track info", menu.getItem(0).getTitle());
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.getItem(0));
    }

    /** Runs the main looper until done holds: the tags are read on a thread of their own. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // A 5-second deadline in nanoseconds; each pass sleeps 5 ms and then idles the looper, so
        // results posted from the reading thread get delivered.
        long end = System.nanoTime() + 5_000_000_000L;
        while(!done.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String infoShown() {
        assertTrue(infoOpen());
        return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }

    private static boolean infoOpen() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A ProgressDialog is excluded because it is what shows while the tags are still being
        // read.
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
    }

    @Test
    public void eachScreenPlaysAFileAndShowsItsTagsInTrackInfo() throws Exception {
        // A duration of 185000 ms is 185 s, which the screen shows as 3:05; the second argument is
        // the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(185_000, 0));
        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_ARTIST, "Nina");
        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_ALBUM, "Blue");
        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_YEAR, "1958");
        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_TITLE, "Mood");
        for(Object[] row : SCREENS) {
            this.players.clear();
            // Reset so getLatestDialog reflects only this screen.
            ShadowDialog.reset();
            PlayerScreen screen = this.open(row[0], Uri.fromFile(new File(SONG)));
            ShadowMediaPlayer player = this.players.get(0);
            assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
            assertEquals("3:05", screen.item.time);
            assertEquals("song.mp3", text(screen));

            trackInfo(screen);
            // The progress dialog appears at once, before the background read finishes.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            until(PlayerScreensTest::infoOpen);
            // The class name labels a failure, so the assertion shows which screen broke.
            assertEquals(row[0].toString(), row[1], infoShown());

            // A player error once the track plays passes on its own code, which the screens ignore.
            player.invokeErrorListener(1, -1004);
            assertEquals("song.mp3", text(screen));

            // Destroying the activity must release the player, leaving it in END.
            this.controller.destroy();
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    @Test
    public void trackInfoIsBuiltAgainFromTagsThatChanged() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(185_000, 0));
        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_ARTIST, "Nina");
        PlayerScreen screen = this.open(Audioplayer.class, Uri.fromFile(new File(SONG)));
        trackInfo(screen);
        until(PlayerScreensTest::infoOpen);
        ShadowDialog.getLatestDialog().dismiss();

        ShadowMediaMetadataRetriever.addMetadata(SONG, METADATA_KEY_ARTIST, "Ray");
        trackInfo(screen);
        until(PlayerScreensTest::infoOpen);
        // Only the artist was registered, so the dialog leaves out every other tag; the rebuilt
        // text shows Ray, not Nina.
        assertEquals("Title: song.mp3\nArtist: Ray\nPath: " + SONG, infoShown());
    }

    @Test
    public void aStreamGetsTheFallbackWithOnlyTitleAndLocation() {
        String url = "http://127.0.0.1/live/radio.mp3";
        // A duration of -1 must give an empty time; the artist registered for the URL must not
        // reach the dialog.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new MediaInfo(-1, 0));
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ARTIST, "Nina");
        PlayerScreen screen = this.open(Audioplayer.class, Uri.parse(url));
        assertEquals("", screen.item.time);

        trackInfo(screen);
        // A single idle is enough here, with no polling as for a file.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Title: radio.mp3\nPath: " + url, infoShown());
    }

    @Test
    public void aFailingReadToastsAndOpensNoDialog() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(185_000, 0));
        // Every read of SONG's tags throws, so the screen can only toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(SONG),
                new IllegalArgumentException("not an audio file"));
        PlayerScreen screen = this.open(Audioplayer.class, Uri.fromFile(new File(SONG)));
        trackInfo(screen);
        until(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // Nor does the time limit bring the fallback later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After 10 simulated seconds, the latest dialog is still the progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void eachScreenShowsTheLoadErrorItsListenerRecorded() {
        String gone = "/music/gone.mp3";
        String missing = gone + ": open failed: ENOENT (No such file or directory)";
        // Setting this data source throws, and the screen must show the exception message word for
        // word.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone), new FileNotFoundException(missing));
        // A preparation delay of -1 keeps this player unprepared, so the injected error arrives
        // before preparation.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(185_000, -1));
        for(Object[] row : SCREENS) {
            assertEquals(missing, text(this.open(row[0], Uri.fromFile(new File(gone)))));

            // A player that fails before it is prepared shows its error too.
            this.players.clear();
            PlayerScreen screen = this.open(row[0], Uri.fromFile(new File(SONG)));
            this.players.get(0).invokeErrorListener(1, -1004);
            // The text follows the pattern "MediaPlayer error <what> (<extra>)".
            assertEquals("MediaPlayer error 1 (-1004)", text(screen));
        }
    }

    @Test
    public void withNoAudioTheScreenSaysSoAndLoadsNothing() {
        // ACTION_MAIN carries no data, so the screen has nothing to open.
        this.controller = Robolectric.buildActivity(Audioplayer.class, new Intent(Intent.ACTION_MAIN)).setup();
        PlayerScreen screen = this.controller.get();
        assertEquals("No audio to play", text(screen));
        assertTrue(this.players.isEmpty());
        // With no audio the options menu stays empty, so Track info cannot be picked.
        assertEquals(0, menu(screen).size());
    }
}
