/*
 * Puts a PlaylistAdapter in a RecyclerView on the launcher activity and checks what each row
 * shows, which row is marked current, and where clicks and long presses are routed. The adapter
 * gets two listeners that only record positions into the clicks and menus lists, so the test reads
 * back the position each event carried.
 */
package com.oblaro.inc.lagu.natal.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Positions are appended in the order events arrive; each test gets fresh lists.
     */
    private final List<Integer> clicks = new ArrayList<Integer>();
    private final List<Integer> menus = new ArrayList<Integer>();

    private RecyclerView showPlaylist(Activity activity, Playlist playlist) {
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                clicks.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateItemContextMenu(ContextMenu menu, int position) {
                menus.add(position);
                // An entry is added so the long press produces a menu, with the row position as
                // its item id.
                menu.add(6, position, 0, "Track info");
            }
        }, playlist, R.layout.audio_list_row_audio217149));
        // A fixed 480 by 2000 size leaves room to lay out at least three rows. Idling the looper
        // runs layout before rows are looked up.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(480, 2000));
        shadowOf(Looper.getMainLooper()).idle();
        return recyclerView;
    }

    @Test
    public void rowsShowTheTracksMarkTheCurrentOneAndReportClicksAndContextMenus() {
        Activity activity = Robolectric.buildActivity(AppLauncherActivity.class).setup().get();
        Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(activity);
        e.id = "Audio217149/playlist_692999_633959_217149";
        Playlist playlist = e.withResources(activity, R.array.Audio217149_track_files, R.array.Audio217149_track_titles,
                R.array.Audio217149_track_descriptions, R.array.Audio217149_track_types).build();
        assertTrue(playlist.size() > 2);
        // Index 1 becomes current, so only row 1 should report isSelected.
        playlist.setCurrentIndex(1);

        RecyclerView recyclerView = showPlaylist(activity, playlist);
        String[] titles = activity.getResources().getStringArray(R.array.Audio217149_track_titles);
        assertTrue(recyclerView.getChildCount() > 2);
        for (int i = 0; i < 3; i++) {
            View row = recyclerView.getLayoutManager().findViewByPosition(i);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title_text)).getText().toString());
            assertEquals(playlist.getItem(i).description,
                    ((TextView) row.findViewById(R.id.description_text)).getText().toString());
            assertEquals(i == 1, row.isSelected());
        }

        // A click on row 2 must reach onItemClick with position 2.
        recyclerView.getLayoutManager().findViewByPosition(2).performClick();
        assertEquals(2, (int) clicks.get(0));

        // performLongClick returns true when the long press was handled, and the menu listener
        // must have received position 1.
        assertTrue(recyclerView.getLayoutManager().findViewByPosition(1).performLongClick());
        assertEquals(1, (int) menus.get(0));
    }
}
