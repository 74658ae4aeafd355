package ru.syvitro.playerforvk;

import android.app.Application;

import com.vk.sdk.VKSdk;

/**
 * The VK SDK must be initialised from the application's onCreate; it reads com_vk_sdk_AppId.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        VKSdk.initialize(this);
    }
}
