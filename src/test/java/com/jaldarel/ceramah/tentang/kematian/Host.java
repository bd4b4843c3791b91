package com.jaldarel.ceramah.tentang.kematian;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Android host's part that Robolectric leaves undone: the bound AudioService, the services the
 * app starts, and the media info of what MediaPlayer plays (5 s per track).
 */
final class Host {
    static final int TRACK_MILLIS = 5000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 100));
        // One AudioService instance answers both bindService and started intents, so both routes
        // share its state.
        audioService = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** Runs every service the app has started, then lets the main looper run for the given time. */
    void run(long millis) throws Exception {
        Intent intent;
        // A service run here may start further services. The loop drains the queue and runs the
        // looper after each before letting time pass.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> cls = Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                // The start id is always 1.
                audioService.onStartCommand(intent, 0, 1);
            } else {
                // Every other service is built anew for each intent.
                Robolectric.buildService(cls.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
