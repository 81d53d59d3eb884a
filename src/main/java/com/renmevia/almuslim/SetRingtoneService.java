/*
 * Picks the public folder and a file name from the intent's track and sound kind, then stores the
 * bytes along with a MediaStore row. From Android 10 on, MediaStore makes the file and the copy
 * goes through its URI; before that, the file is written directly and registered afterwards. Each
 * call ends in exactly one broadcast, which carries the type whatever happened.
 */
package com.renmevia.almuslim;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it to the shared folder
 * for that kind of sound, adds it to MediaStore and points RingtoneManager at the new entry.
 * Answers RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService {
    static final String EXTRA_AUDIO_ITEM = "com.renmevia.almuslim.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.renmevia.almuslim.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.renmevia.almuslim.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = "com.renmevia.almuslim.SetRingtoneService.RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = "com.renmevia.almuslim.SetRingtoneService.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.renmevia.almuslim.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.renmevia.almuslim.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item fails at its first use inside the try, and that RuntimeException is
        // answered with ERROR.
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // An intent without a type is treated as a ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // Any type other than alarm or notification goes to the ringtones folder.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
            String path = Uri.parse(item.uri).getLastPathSegment();
            // For a URI ending ".../sounds/tone.mp3" the last segment is "tone.mp3" and the
            // extension ".mp3", dot included; a segment with no dot gives no extension.
            String extension = path != null && path.lastIndexOf('.') >= 0 ? path.substring(path.lastIndexOf('.')) : "";
            // Characters other than letters, digits, space, dot, underscore and hyphen become
            // underscores: title "Morning: Call" gives "Morning_ Call.mp3", and an empty title
            // gives "sound.mp3".
            String name = (item.title.length() > 0 ? item.title : "sound").replaceAll("[^A-Za-z0-9 ._-]", "_") + extension;
            // A track that cannot be read leaves no entry behind.
            InputStream in = open(item, folder);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // At most one of these three flags is true, and none is true for a type outside the
            // three constants.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri ringtoneUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the shared folder and the copy goes through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
                ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // Without a row there is nowhere to copy to, so the input is closed here and the
                // null check below reports the failure.
                if (ringtoneUri != null) {
                    copy(in, getContentResolver().openOutputStream(ringtoneUri));
                } else {
                    in.close();
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
                // A file set before is registered again, not twice.
                getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                ringtoneUri = getContentResolver().insert(contentUri, values);
            }
            if (ringtoneUri == null) {
                throw new IOException("MediaStore did not take " + name);
            }
            // Any RuntimeException from this call, such as a SecurityException when the app may
            // not write system settings, is answered with ERROR below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            result = new Intent(BROADCAST_RINGTONE_SET);
            result.putExtra(EXTRA_RINGTONE_URI, ringtoneUri.toString());
        } catch (IOException | RuntimeException e) {
            result = new Intent(BROADCAST_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        // An intent with a category matches only filters that list it, so receivers must declare
        // CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Both kinds of answer carry the type, so a receiver can tell which kind of sound the
        // answer concerns.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        sendBroadcast(result);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Asset tracks are looked up under the folder when one is given: folder "tones" with
            // uri "a.mp3" opens "tones/a.mp3". Any other track that is not a file is fetched from
            // its URL.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.trackType == AudioItem.TrackType.FILE) {
            return new FileInputStream(item.uri);
        }
        return new URL(item.uri).openStream();
    }

    /**
     * Closes both streams whether or not the copy succeeds, so callers hand over both and must not
     * close them again.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
            in.close();
        }
    }
}
