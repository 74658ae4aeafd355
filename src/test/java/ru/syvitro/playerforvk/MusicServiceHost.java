package ru.syvitro.playerforvk;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import ru.syvitro.playerforvk.activity.MainActivity;
import ru.syvitro.playerforvk.activity.PlayerActivity;
import ru.syvitro.playerforvk.service.MusicService;

/**
 * The host's part for MusicService: it starts the service with each intent the app started it
 * with, in order, binds the player screen to it and ends it with the process.
 */
final class MusicServiceHost {

    private ServiceController<MusicService> service;
    private int startId;

    void deliverStartedServices() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(MusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    MusicService service() {
        return service.get();
    }

    MediaPlayer player() {
        return ReflectionHelpers.getField(service.get(), "mediaPlayer");
    }

    /**
     * The equalizer button of the main screen, and the player screen bound to the service.
     */
    PlayerActivity openPlayer(MainActivity activity) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), MusicService.class),
                ReflectionHelpers.getField(service.get(), "mBinder"));
        activity.findViewById(R.id.equalizer).performClick();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The host calls onBind once the first client binds.
        service.bind();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    void destroy() {
        // The service's ticker stops with it.
        if (service != null) {
            service.destroy();
        }
    }
}
