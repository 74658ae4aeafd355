/*
 * Runs one download or delete request for a MusicItem as an AsyncTask. On the UI thread,
 * onPreExecute takes a wake lock and checks the storage write permission. doInBackground then
 * chooses an action string from the item's URL and that permission flag, and when allowed it
 * queues the file with the system DownloadManager. onPostExecute releases the lock, then shows a
 * toast or deletes the local file. The three steps share the context, item, permission flag and
 * lock through fields, and rely on AsyncTask calling them in that order.
 */
package ru.syvitro.vkplayer.back;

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
import ru.syvitro.vkplayer.cons.Constant;
import ru.syvitro.playerforvk.model.MusicItem;

public class DownloadTask extends AsyncTask<MusicItem, Integer, String> {
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Most characters kept from the artist, and separately from the title, in the file name; a
     * 60-character title keeps its first 50.
     */
    private static final int NAME_LENGTH_LIMIT = 50;
    private static final String TAG = DownloadTask.class.getSimpleName();
    @SuppressLint({"StaticFieldLeak"})
    private Context context;
    private MusicItem item;
    /**
     * Set only in onPreExecute; while it is false, doInBackground returns PERMISSION_ACTION
     * instead of downloading.
     */
    private boolean permission = false;
    private PowerManager.WakeLock wLock;

    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        if (pm != null) {
            // A partial wake lock keeps the CPU running while the screen may go off.
            this.wLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
        // The lock times out after 600000 ms, ten minutes, even if onPostExecute never releases
        // it.
        this.wLock.acquire(600000L);
        // When it is not granted, the context must be an Activity because of the casts below.
        if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                // Without permission the task still runs on; doInBackground then reports
                // PERMISSION_ACTION, and nothing here retries after the user grants it.
                this.permission = false;
                return;
            }
            ActivityCompat.requestPermissions((Activity) this.context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }
        this.permission = true;
    }

    @Override
    protected String doInBackground(MusicItem... params) {
        // Only the first item is used, and it is kept in a field because onPostExecute deletes by
        // its URI.
        this.item = params[0];
        String artist = this.item.getArtist();
        String title = this.item.getTitle();
        String url = this.item.getUrl();
        Log.e(TAG, url + ", " + artist + ", " + title);
        // An empty URL means the item is a local file that should be deleted
        String stringAction = Constant.DELETE_ACTION;
        if (!this.item.getUrl().equals("")) {
            if (!this.permission) {
                stringAction = Constant.PERMISSION_ACTION;
            } else {
                DownloadManager downloadManager = (DownloadManager) this.context.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setTitle(this.context.getResources().getString(R.string.txt_downloading));
                // The description is built before truncation, so it shows the full names; only the
                // file name is shortened.
                request.setDescription(artist + " - " + title + ".mp3");
                // A null artist or title is not cut, and string concatenation writes it into the
                // name as the text null.
                if (artist != null && artist.length() >= NAME_LENGTH_LIMIT) {
                    artist = artist.substring(0, NAME_LENGTH_LIMIT);
                }
                if (title != null && title.length() >= NAME_LENGTH_LIMIT) {
                    title = title.substring(0, NAME_LENGTH_LIMIT);
                }
                // A slash in a name would make a subfolder, so the file is kept in the folder.
                String fileName = (artist + " - " + title + ".mp3").replace(File.separatorChar, '_');
                // The file is saved in the public external folder named by the file_path resource.
                request.setDestinationInExternalPublicDir(this.context.getResources().getString(R.string.file_path), fileName);
                if (downloadManager != null) {
                    downloadManager.enqueue(request);
                }
                stringAction = Constant.DOWNLOADING_ACTION;
            }
        }
        return stringAction;
    }

    @Override
    protected void onPostExecute(String isDownloaded) {
        super.onPostExecute(isDownloaded);
        Log.d(TAG, "onPostExecute: " + isDownloaded);
        // The lock is released before the switch, so every branch frees it, including the delete
        // branch's exception path.
        this.wLock.release();
        switch (isDownloaded) {
            case Constant.DOWNLOADING_ACTION:
                Toast.makeText(this.context, R.string.txt_downloading, Toast.LENGTH_LONG).show();
                return;
            case Constant.PERMISSION_ACTION:
                Toast.makeText(this.context, R.string.txt_download_error, Toast.LENGTH_LONG).show();
                return;
            case Constant.DELETE_ACTION:
                try {
                    // getUri is used as a file path; a failed delete shows message_error, while an
                    // exception only prints its trace and shows no toast.
                    File file = new File(this.item.getUri());
                    Toast.makeText(this.context, file.delete() ? R.string.txt_deleted : R.string.message_error, Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            // doInBackground returns only the three values above, so this branch handles any other
            // string.
            default:
                Toast.makeText(this.context, R.string.txt_download_error, Toast.LENGTH_LONG).show();
                return;
        }
    }
}
