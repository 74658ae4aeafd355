/*
 * Runs one track action off the UI thread. onPreExecute takes a partial wake lock and checks
 * write-storage permission. doInBackground either queues the track with the system DownloadManager
 * or, when the track has no URL, chooses deletion. onPostExecute then releases the lock and either
 * shows a toast or deletes the local file. The steps share the permission flag, the item and the
 * wake lock, so they rely on AsyncTask calling them in that order on one instance. The result
 * string is one of three Constant action values that onPostExecute switches on.
 */
package ru.syvitro.playerforvk.back;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.io.File;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.cons.Constant;
import ru.syvitro.playerforvk.model.MusicItem;

public class DownloadTask extends AsyncTask<MusicItem, Integer, String> {

    private static final String    TAG                                    = DownloadTask.class.getSimpleName();
    /**
     * Request code passed to requestPermissions; the grant result goes to the Activity's own
     * callback, since this task has none.
     */
    private static final int       MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Maximum characters kept from the artist and from the title in the saved file name. A
     * 60-character artist keeps its first 50, so a name has at most 50 + 3 + 50 + 4 = 107
     * characters.
     */
    private static final int       NAME_LENGTH_LIMIT                      = 50;
    /**
     * Set to true only in onPreExecute when permission is already granted; otherwise this run
     * reports PERMISSION_ACTION instead of downloading.
     */
    private              boolean   permission                             = false;
    private              MusicItem item;
    private              PowerManager.WakeLock wLock;
    /**
     * Must be an Activity whenever permission is missing, because onPreExecute casts it for the
     * request calls.
     */
    @SuppressLint("StaticFieldLeak")
    private Context context;

    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            wLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        // The ten-minute timeout frees the lock if onPostExecute never runs; otherwise it is
        // released there once the request has been queued.
        wLock.acquire(10 * 60 * 1000L /*10 minutes*/);
        //check permission
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request and leave permission false. This run therefore
            // does not download, and the task has to be started again after the user grants
            // access.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                permission = false;
            } else {
                ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        } else {
            permission = true;
        }
    }//onPreExecute

    @Override
    protected String doInBackground(final MusicItem... params) {
        // Only the first item is used; any further arguments are ignored.
        item = params[0];
        String artist = item.getArtist();
        String title = item.getTitle();
        String url = item.getUrl();
        String result;
        Log.e(TAG, url + ", " + artist + ", " + title);
        // An empty URL selects the delete branch, which does not check permission here.
        if (!item.getUrl().equals("")) {
            if (permission) {
                DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(context.getResources().getString(R.string.txt_downloading));
                // The description uses the full names, before they are cut to the length limit
                // below.
                request.setDescription(artist + " - " + title + ".mp3");
                if (artist != null && artist.length() >= NAME_LENGTH_LIMIT) {
                    artist = artist.substring(0, NAME_LENGTH_LIMIT);
                }
                if (title != null && title.length() >= NAME_LENGTH_LIMIT) {
                    title = title.substring(0, NAME_LENGTH_LIMIT);
                }
                // A slash in a name would make a subfolder, so the file is kept in the folder.
                String fileName = (artist + " - " + title + ".mp3").replace(File.separatorChar, '_');
                // The file goes under the public external directory named by the file_path string
                // resource. enqueue returns at once, and the download continues in DownloadManager
                // after this task ends.
                request.setDestinationInExternalPublicDir(context.getResources().getString(R.string.file_path), fileName);
                if (downloadmanager != null) {
                    downloadmanager.enqueue(request);
                }
                // This only means the request was handed over, not that the file has arrived.
                result = Constant.DOWNLOADING_ACTION;
            } else {
                result = Constant.PERMISSION_ACTION;
            }
        } else {
            result = Constant.DELETE_ACTION;
        }
        return result;
    }//doInBackground

    @Override
    protected void onPostExecute(String isDownloaded) {
        super.onPostExecute(isDownloaded);
        Log.d(TAG, "onPostExecute: " + isDownloaded);

        // Released first, since the work that needed the CPU awake ended in doInBackground.
        wLock.release();

        switch (isDownloaded) {
            case Constant.DOWNLOADING_ACTION:
                Toast.makeText(context, R.string.txt_downloading, Toast.LENGTH_LONG).show();
                break;
            case Constant.PERMISSION_ACTION:
                Toast.makeText(context, R.string.txt_download_error, Toast.LENGTH_LONG).show();
                break;
            case Constant.DELETE_ACTION:
                try {
                    // Deletes the local file at the item's URI path. A failed delete shows the
                    // error message, while an exception such as a null URI is only logged.
                    File file = new File(item.getUri());
                    Toast.makeText(context, file.delete() ? R.string.txt_deleted : R.string.message_error, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                Toast.makeText(context, R.string.txt_download_error, Toast.LENGTH_LONG).show();
        }
    }//onPostExecute
}
