/*
 * Runs on the IntentService worker thread, one intent at a time: onHandleIntent reads the item,
 * folder and type extras, and save picks the shared folder with directoryFor, reads the track
 * through open, writes it with copy and registers it through insert. The returned content URI then
 * becomes the default sound for that type. Any IOException or RuntimeException on that path,
 * including an unknown type or a MediaStore insert that returns null, ends as the ERROR broadcast
 * rather than ending the service.
 */
package com.galnevex.btsfakelovemv;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the device's ringtone, notification or alarm sound. The track (a bundled asset
 * of the playlist's folder, or a file on the device) is copied into the shared Ringtones,
 * Notifications or Alarms folder, registered with MediaStore for that type and made its default.
 * From Android 10 on, MediaStore itself places the copy there. The outcome is sent as the local
 * broadcast RINGTONE_SET or ERROR (with ERROR_MESSAGE).
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix for the request extras and the result actions; RINGTONE_SET and ERROR are actions of
     * the reply, the other keys are extras of the request.
     */
    private static final String PREFIX = "com.galnevex.btsfakelovemv.SetRingtoneService.";

    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";
    /**
     * Uses a different prefix from the other keys, so receivers must read it through this constant
     * rather than build it from PREFIX.
     */
    public static final String ERROR_MESSAGE = "com.galnevex.btsfakelovemv.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent result;
        try {
            AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
            // Without a RINGTONE_TYPE extra the track becomes the phone ringtone.
            int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            // save runs first, so the default is changed only after the copy and the MediaStore
            // insert have both succeeded.
            RingtoneManager.setActualDefaultRingtoneUri(this, type,
                    save(item, intent.getStringExtra(AUDIO_FOLDER), type));
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ERROR);
            // String.valueOf turns a null exception message into the text "null", so the extra is
            // always present.
            result.putExtra(ERROR_MESSAGE, String.valueOf(e.getMessage()));
        }
        // The receiver's intent filter must list this category, or the broadcast will not match
        // it.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the shared folder for its type and registers it with MediaStore as a
     * sound of that type only; returns its content URI.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String directory = directoryFor(type);
        // Only the last path segment names the copy, e.g. "sounds/track.mp3" becomes "track.mp3".
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        // Exactly one of the three type flags is true, so the sound is listed only for its own
        // type, and it is marked as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        // The track is opened before any row or file is created, so a missing track fails early;
        // try-with-resources closes it on every path.
        try (InputStream in = open(item, folder)) {
            // From Android 10 MediaStore creates the file at RELATIVE_PATH and the data is written
            // through the returned URI instead of a file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                Uri uri = insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    copy(in, out);
                }
                return uri;
            }
            // Before Android 10 the file is written directly; DATA and SIZE are set only
            // afterwards because the size is known only once the copy is done.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            File file = new File(dir, name);
            try (OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
            String path = file.getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // getContentUriForPath chooses the internal or external audio table from the file's
            // path.
            return insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        }
    }

    /**
     * Opens the track: a bundled asset of the folder, or a file path on the device.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A null or empty folder means the asset sits at the assets root; folder "a" with uri
            // "b.mp3" opens "a/b.mp3".
            return getAssets().open((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("/") || item.uri.startsWith("file:")) {
            return new FileInputStream(Uri.parse(item.uri).getPath());
        }
        throw new IOException("Not a file on this device: " + item.uri);
    }

    private Uri insert(Uri contentUri, ContentValues values) {
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            // A null result is turned into an exception so that onHandleIntent reports ERROR
            // instead of passing null on.
            throw new IllegalStateException("MediaStore refused " + values);
        }
        return uri;
    }

    /**
     * Copies until end of stream; neither stream is closed here, because the callers' try blocks
     * close them.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }

    /**
     * Maps the type to the Environment folder name, which serves both as MediaStore's relative
     * path and as the public directory. Any other value, including combined types such as
     * TYPE_ALL, throws.
     */
    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }
}
