package com.oblaro.inc.lagu.natal.popular;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm sound. The screens start it
 * from their context menus once they have checked the storage, the item and the permissions. It
 * copies the track into the shared folder for that kind of sound, adds the copy to the MediaStore,
 * makes it the default for the kind, and broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    // Extras the screens put in the start intent.
    /** The AudioItem to set. */
    public static final String EXTRA_AUDIO_ITEM =
            "com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_ITEM";
    /** The playlist's assets folder, which an asset item's uri is relative to; may be null or "". */
    public static final String EXTRA_AUDIO_FOLDER =
            "com.oblaro.inc.lagu.natal.popular.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE =
            "com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_TYPE";

    // Broadcasts back to the screens, with category DEFAULT and no extras.
    public static final String BROADCAST_RINGTONE_SET =
            "com.oblaro.inc.lagu.natal.popular.SetRingtoneService.RINGTONE_SET";
    public static final String BROADCAST_ERROR =
            "com.oblaro.inc.lagu.natal.popular.SetRingtoneService.ERROR";

    /** How long a download may wait to connect or for the next bytes, in ms. */
    private static final int TIMEOUT_MILLISECS = 30000;

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Called on the worker thread for each start intent. Every failure ends in the ERROR broadcast,
     * so the screen always hears back.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            try {
                set = setRingtone((AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM),
                        intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1));
            } catch (IOException ioExcept) {
                ioExcept.printStackTrace();
            } catch (RuntimeException runExcept) {
                // For example a SecurityException when WRITE_SETTINGS was taken back meanwhile.
                runExcept.printStackTrace();
            }
        }
        broadcast(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
    }

    /**
     * Does the work for one item.
     *
     * @return true when the copy is the new default, false when the request can't be met.
     * @throws IOException when the track can't be read or the copy can't be written.
     */
    private boolean setRingtone(AudioItem item, String folder, int type) throws IOException {
        File dir = getFolderForType(type);
        if ((item == null) || (item.uri == null) || item.type.isLiveStream() || (dir == null)) {
            return false;
        }
        if (!item.isAsset() && !item.hasWebUrl()) {
            return false;
        }
        String name = getFileName(item.uri);
        if (name.length() == 0) {
            return false;
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        File file = new File(dir, name);
        if (item.isAsset()) {
            String path = ((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri;
            copy(getAssets().open(path), file);
        } else {
            download(item.uri, file);
        }

        Uri uri = addToMediaStore(file, item.title, type);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /** The shared storage folder for the kind of sound, or null for an unknown type. */
    private static File getFolderForType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES);
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS);
            case RingtoneManager.TYPE_ALARM:
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS);
            default:
                return null;
        }
    }

    /** The last path segment of an asset name or URL, without a query or fragment; "" if none. */
    private static String getFileName(String uri) {
        String path = uri;
        int end = path.indexOf('?');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        end = path.indexOf('#');
        if (end >= 0) {
            path = path.substring(0, end);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Downloads a remote file over HTTP(S) into the file. */
    private static void download(String address, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLISECS);
            connection.setReadTimeout(TIMEOUT_MILLISECS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + address);
            }
            copy(connection.getInputStream(), file);
        } finally {
            connection.disconnect();
        }
    }

    /** Copies the stream into the file, replacing it, and closes the stream. A partial copy is deleted. */
    private static void copy(InputStream in, File file) throws IOException {
        boolean done = false;
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
            done = true;
        } finally {
            in.close();
            if (!done) {
                file.delete();
            }
        }
    }

    /**
     * Adds the copy to the MediaStore as a sound of this type only, so it shows in the matching
     * system picker and not among the music.
     *
     * @return the new row's URI, or null when the MediaStore did not take it.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String extension = (dot >= 0) ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE,
                ((title != null) && !title.isEmpty()) ? title : ((dot > 0) ? name.substring(0, dot) : name));
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
    }

    /** Tells the screens the outcome. */
    private void broadcast(String action) {
        Intent outcome = new Intent(action);
        outcome.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(outcome);
    }
}
