/*
 * Tests the service that copies a track from the app's assets and makes it the default sound of a
 * given type. Each test calls the service's handler directly with the three extras the screens
 * send and collects the local broadcasts it sends. One test checks where the file is copied, its
 * size, the media row and the default URI. The other checks that a missing asset yields only an
 * error broadcast.
 */
package com.galnevex.btsfakelovemv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The asset folder sent as an extra. It is also used to measure the asset's length directly.
     */
    private static final String FOLDER = "Audio353997/playlist_823929_702461_353997";

    /** Starts the service as the screens do; returns the broadcasts it sent. */
    private static List<Intent> set(String uri, int type) {
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> got = new ArrayList<>();
        // One filter listens for both the success and the error action, so the test sees whichever
        // one the service sends.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service runs so that no broadcast is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        AudioItem item = new AudioItem();
        item.title = "Track";
        item.uri = uri;
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.AUDIO_FOLDER", FOLDER);
        intent.putExtra("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_TYPE", type);
        // Calling onHandleIntent on the created service does the work on the test thread and
        // finishes before the next line runs.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers broadcasts through the main looper. Without idling it,
        // the list could still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
        return got;
    }

    @Test
    public void eachTypeCopiesTheAssetAndMakesItTheDefault() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // These three arrays line up by index: the type, the folder it is copied into, and the
        // media column that should be set.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {"is_ringtone", "is_notification", "is_alarm"};
        // The copied file's length is compared with the asset's length to show the whole file was
        // copied.
        long size = app.getAssets().openFd(FOLDER + "/track2.ogg").getLength();
        for (int i = 0; i < types.length; i++) {
            List<Intent> got = set("track2.ogg", types[i]);
            assertEquals(1, got.size());
            assertEquals("com.galnevex.btsfakelovemv.SetRingtoneService.RINGTONE_SET", got.get(0).getAction());
            // The default URI points to a media row whose _data column holds the copied file's
            // path.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            Cursor row = app.getContentResolver().query(uri, null, null, null, null);
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(row.getColumnIndexOrThrow("_data")));
            assertEquals(new File(Environment.getExternalStorageDirectory(), folders[i]), file.getParentFile());
            assertEquals(size, file.length());
            // Only the flag for this type is 1. For example, when i is 1 (notification),
            // is_notification is 1 and is_ringtone and is_alarm are 0.
            for (int f = 0; f < flags.length; f++) {
                assertEquals(f == i ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flags[f])));
            }
            row.close();
        }
    }

    @Test
    public void missingAssetBroadcastsError() {
        List<Intent> got = set("no_such_track.ogg", RingtoneManager.TYPE_RINGTONE);
        assertEquals(1, got.size());
        assertEquals("com.galnevex.btsfakelovemv.SetRingtoneService.ERROR", got.get(0).getAction());
        assertTrue(got.get(0).hasExtra(SetRingtoneService.ERROR_MESSAGE));
        // After a failed copy, no default ringtone may be set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(RuntimeEnvironment.getApplication(),
                RingtoneManager.TYPE_RINGTONE));
    }
}
