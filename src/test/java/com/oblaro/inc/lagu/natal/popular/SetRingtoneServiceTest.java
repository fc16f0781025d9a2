package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String PREFIX = "com.oblaro.inc.lagu.natal.popular.SetRingtoneService.";

    /** Stands in for the system's media provider, which Robolectric lacks: it keeps the inserted rows. */
    public static class FakeMediaProvider extends ContentProvider {
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        private ContentValues row(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row(uri).get(projection[i]);
            }
            cursor.addRow(values);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private Playlist playlist;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app).withResources(app,
                R.array.Audio217149_track_files, R.array.Audio217149_track_titles,
                R.array.Audio217149_track_descriptions, R.array.Audio217149_track_types);
        expander.id = "Audio217149/playlist_692999_633959_217149";
        playlist = expander.build();
    }

    /** Runs the service on one request, as a screen's context menu starts it, and returns the broadcast action. */
    private String setRingtone(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    private static byte[] read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    @Test
    public void eachTypeCopiesTheAssetAndMakesItTheDefault() throws IOException {
        AudioItem item = playlist.getItem(1);
        byte[] asset = read(app.getAssets().open("Audio217149/" + item.uri));
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", setRingtone(item, types[i]));

            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(dirs[i], uri);
            Cursor row = app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flags[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), item.uri), copy);
            assertArrayEquals(asset, read(new FileInputStream(copy)));
            assertEquals(item.title, row.getString(1));
            assertEquals("true", row.getString(2));
            row.close();
        }
    }

    @Test
    public void aMissingAssetBroadcastsError() {
        AudioItem missing = new AudioItem("no_such_track.wav", AudioItem.Type.ASSET, "None", "", "", "", "");
        assertEquals(PREFIX + "ERROR", setRingtone(missing, RingtoneManager.TYPE_RINGTONE));
    }
}
