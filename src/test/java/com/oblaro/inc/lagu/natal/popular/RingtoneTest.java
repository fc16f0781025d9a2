/*
 * Checks that a track chosen from a screen's context menu is copied to public storage and made the
 * default ringtone, notification or alarm sound, and that requests which cannot work are refused
 * or reported. setUp registers FakeMediaProvider under the media store authority, marks external
 * storage mounted and grants write permission, so SetRingtoneService can insert its row and the
 * test can query it back. Results are read from the last broadcast, RingtoneManager's default for
 * each type, the provider row, and the copied file's bytes.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String PREFIX = "com.oblaro.inc.lagu.natal.popular.SetRingtoneService.";

    /** Stands in for the system's media provider, which Robolectric lacks: it keeps the inserted rows. */
    public static class FakeMediaProvider extends ContentProvider {
        /**
         * Rows are kept in insertion order.
         */
        private final List<ContentValues> rows = new ArrayList<ContentValues>();

        private ContentValues row(Uri uri) {
            // Ids are 1-based: the first insert returns id 1, which maps back to index 0.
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
            // Every query returns exactly one row, with columns looked up by name in the stored
            // values; a column that was never inserted comes back null.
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
            // The type is answered from the MIME type stored with the row.
            return row(uri).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Updates and deletes change nothing and report zero rows.
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
    }

    private final AppHost host = new AppHost();
    private final Application app = host.app;

    @Before
    public void setUp() {
        // Registered before any screen is built, so inserts from the service reach this provider.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static byte[] read(InputStream in) throws IOException {
        // Reads the whole stream in 8 KB chunks and closes it even if a read fails.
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
    public void eachTypeFromTheContextMenuMakesTheCopiedTrackTheDefault() throws IOException {
        Audio217149 screen = Robolectric.buildActivity(Audio217149.class).setup().get();
        // The asset bytes are read once so every copy can be compared against them.
        byte[] asset = read(app.getAssets().open("Audio217149/joy_to_the_world.wav"));
        // The four arrays line up by index: menu entry, ringtone type, public directory, and the
        // flag column that must be true.
        int[] entries = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Row 1 each time; its file name and title are checked in every copy.
            AppHost.chooseInContextMenu(screen, 1, entries[i]);
            host.runStartedServices();
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            assertEquals(PREFIX + "RINGTONE_SET", sent.get(sent.size() - 1).getAction());

            // The default for the type must point to the row the service inserted, which is
            // queried back for its path, title and flag.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            assertNotNull(dirs[i], uri);
            Cursor row = app.getContentResolver().query(uri,
                    new String[] {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flags[i]}, null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            assertEquals(new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "joy_to_the_world.wav"), copy);
            assertArrayEquals(asset, read(new FileInputStream(copy)));
            assertEquals("Joy to the World", row.getString(1));
            assertEquals("true", row.getString(2));
            row.close();
        }
    }

    @Test
    public void aLiveStreamAndMissingStorageAreRefused() {
        // On this screen row 0 is a live stream, so the alarm request is refused with a toast
        // naming the sound type.
        Audio217164 radio = Robolectric.buildActivity(Audio217164.class).setup().get();
        host.runStartedServices();
        AppHost.chooseInContextMenu(radio, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals(radio.getString(R.string.unable_to_set_live_stream, radio.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // With storage removed, the notification request for row 1 is refused. Neither refusal
        // starts a service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        AppHost.chooseInContextMenu(radio, 1, R.string.audio_context_menu_notification_sound);
        assertEquals(radio.getString(R.string.unable_to_set_no_external_storage, radio.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).peekNextStartedService());
    }

    @Test
    public void aMissingAssetBroadcastsError() {
        // An ASSET item naming a file absent from the assets makes the service broadcast ERROR
        // instead of RINGTONE_SET.
        AudioItem missing = new AudioItem("no_such_track.wav", AudioItem.Type.ASSET, "None", "", "", "", "");
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", missing);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        app.startService(intent);
        host.runStartedServices();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(PREFIX + "ERROR", sent.get(sent.size() - 1).getAction());
    }
}
