/*
 * Plays one real audio file, named by the audio system property, through the Audioplayer activity
 * under Robolectric. The media player shadow is told the file's length, the activity is built with
 * a VIEW intent on the file's URI, and the main looper is run until idle. The text of the first
 * content view and the item's time are then printed.
 */
package com.obsaTec;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/**
 * Opens the launcher on a file as Android would and prints what it shows:
 * mvn -q test -Dtest=StartApp -Daudio=/path/to/file.wav
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        File file = new File(System.getProperty("audio", "")).getAbsoluteFile();
        // Without -Daudio the path is not a regular file, and the assertion fails with its usage
        // hint.
        assertTrue("name an audio file: -Daudio=/path/to/file.wav", file.isFile());
        // The host plays the file; its length is known when the JDK can read the file, no tags.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
                new ShadowMediaPlayer.MediaInfo(duration(file), 0));
        Audioplayer screen = Robolectric.buildActivity(Audioplayer.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup().get();
        // Runs tasks posted to the main thread during setup, so the printed text is what the
        // screen holds after them.
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = screen.findViewById(android.R.id.content);
        System.out.println("Audioplayer shows: " + ((TextView) content.getChildAt(0)).getText());
        System.out.println("Time: " + screen.item.time);
    }

    private static int duration(File file) {
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            float rate = format.getFormat().getFrameRate();
            // Frames times 1000 divided by frames per second gives milliseconds: 88200 frames at
            // 44100 Hz give 2000 ms; an unknown frame length or rate gives 0.
            return format.getFrameLength() > 0 && rate > 0 ? (int) (format.getFrameLength() * 1000 / rate) : 0;
        } catch (Exception e) {
            // Files the JDK cannot parse also give 0.
            return 0;
        }
    }
}
