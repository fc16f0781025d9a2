package com.oblaro.inc.lagu.natal.popular;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The device's part when the app runs under Robolectric: a player whose every source is a 3 s
 * track, AudioService bound for real, and the services the app starts run as a device would run
 * them (IntentServices on this thread, one after the other).
 */
public final class AppHost {

    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioService audioService;
    private final Map<String, Service> running = new HashMap<String, Service>();

    public AppHost() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        audioService = Robolectric.setupService(AudioService.class);
        running.put(AudioService.class.getName(), audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /** Runs every service intent the app has started so far, then the main looper. */
    public void runStartedServices() {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            Service service = running.get(name);
            try {
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    running.put(name, service);
                }
                service.onStartCommand(intent, 0, 1);
                if (service instanceof IntentService) {
                    // Wait for the service's worker thread to finish the intent.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** The context menu a long press on the screen's row opens. */
    public static ContextMenuBuilder contextMenu(android.app.Activity screen, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ScreensFromLauncherTest.rows(screen).findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        return menu;
    }

    /** Chooses the entry with this title in the context menu of the screen's row, as a long press and a tap would. */
    public static void chooseInContextMenu(android.app.Activity screen, int row, int titleId) {
        ContextMenuBuilder menu = contextMenu(screen, row);
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(titleId).equals(menu.getItem(i).getTitle().toString())) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError("no entry " + screen.getString(titleId));
    }
}
