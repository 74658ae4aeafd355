package ru.syvitro.playerforvk;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * A device's download request for an app on legacy storage (target SDK 28): any public folder is
 * made and used. Robolectric's own shadow allows only the standard folders, as for newer targets.
 */
@Implements(DownloadManager.Request.class)
public class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {

    @RealObject
    private DownloadManager.Request request;

    @Implementation
    protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
        File folder = Environment.getExternalStoragePublicDirectory(dirType);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IllegalStateException("Unable to create directory: " + folder);
        }
        return request.setDestinationUri(Uri.withAppendedPath(Uri.fromFile(folder), subPath));
    }
}
