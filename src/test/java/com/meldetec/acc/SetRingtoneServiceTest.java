/*
 * Exercises SetRingtoneService with the intent the screens send, then checks the broadcast outcome
 * and the default sound it leaves behind. setUp registers a local receiver that records each
 * broadcast action in outcomes. setSound builds the intent with the audio item, folder and sound
 * type extras and calls onHandleIntent on the test thread. Tests then idle the main looper so
 * queued broadcasts reach outcomes. Finally they compare the bytes behind each default sound URI
 * with the bundled asset or the served body.
 */
package com.meldetec.acc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Sends SetRingtoneService the intent the screens' startSetRingtone sends, and reads the outcome
 * the way their SetRingtoneReceiver does.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> outcomes = new ArrayList<>();

    @Before
    public void setUp() {
        // Only the two outcome actions are recorded, in the order they arrive.
        IntentFilter filter = new IntentFilter("com.meldetec.acc.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.meldetec.acc.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                outcomes.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Callers pass the folder as null or "", and both are exercised.
     */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.meldetec.acc.SetRingtoneService.AUDIO_FOLDER", folder);
        intent.putExtra("com.meldetec.acc.SetRingtoneService.RINGTONE_TYPE", type);
        // IntentService runs each intent through onHandleIntent on its worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
    }

    @Test
    public void bundledAndRemoteTracks_becomeRingtoneNotificationAndAlarmSounds() throws Exception {
        // A short body starting with RIFF. The notification sound must read back exactly these
        // bytes.
        byte[] body = new byte[] {'R', 'I', 'F', 'F', 1, 2, 3};
        // The server closes when the try exits. setSound has already finished by then, since
        // onHandleIntent runs synchronously.
        try (LocalHttpServer server = new LocalHttpServer(0).serve("/remote_tone.wav", 200, "audio/x-wav", body)) {
            setSound(new AudioItem("Tone A", "", "tone_a.wav", AudioItem.TrackType.ASSET), null,
                    RingtoneManager.TYPE_RINGTONE);
            setSound(new AudioItem("Remote", "", server.url("/remote_tone.wav"), AudioItem.TrackType.FILE), "",
                    RingtoneManager.TYPE_NOTIFICATION);
            setSound(new AudioItem("Tone B", "", "tone_b.wav", AudioItem.TrackType.ASSET), "",
                    RingtoneManager.TYPE_ALARM);
        }

        // Delivers the queued local broadcasts into outcomes before asserting.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.meldetec.acc.SetRingtoneService.RINGTONE_SET",
                "com.meldetec.acc.SetRingtoneService.RINGTONE_SET",
                "com.meldetec.acc.SetRingtoneService.RINGTONE_SET"), outcomes);
        // Each type must point at its own copy: the ringtone at tone_a, the notification at the
        // download and the alarm at tone_b.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        Uri notification = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getAssets().open("tone_a.wav")) {
            assertArrayEquals(in.readAllBytes(), read(ringtone));
        }
        assertArrayEquals(body, read(notification));
        try (InputStream in = app.getAssets().open("tone_b.wav")) {
            assertArrayEquals(in.readAllBytes(), read(alarm));
        }
    }

    private byte[] read(Uri uri) throws Exception {
        // Reads through the content resolver, the way the system opens a default sound URI.
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test
    public void trackThatCannotBeFetched_reportsError() throws Exception {
        // A 404 means the download fails.
        try (LocalHttpServer server = new LocalHttpServer(0).serve("/gone.wav", 404, "text/plain", new byte[0])) {
            setSound(new AudioItem("Gone", "", server.url("/gone.wav"), AudioItem.TrackType.FILE), null,
                    RingtoneManager.TYPE_ALARM);
        }
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("com.meldetec.acc.SetRingtoneService.ERROR"), outcomes);
        // After the failure no alarm sound has been set, so the default stays null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
