/*
 * Shows a dialog without a title bar listing a track's title, artist, size and bitrate, with the
 * track taken as a Parcelable MusicItem from the arguments. newInstance attaches the Bundle, and
 * onCreate reads the item from it. onCreateView inflates the outer layout, adds the info rows and
 * starts two background tasks that fill in size and quality when they finish. Those tasks choose
 * between the remote URL and the local URI in the same way as in BottomSheetDialog.
 */
package ru.syvitro.playerforvk.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.cons.Constant;
import ru.syvitro.playerforvk.helper.Helper;
import ru.syvitro.playerforvk.model.MusicItem;

public class MusicInfoDialog extends DialogFragment {

    private TextView  titleTV;
    private TextView  artistTV;
    private TextView  qualityTV;
    private TextView  sizeTV;
    private MusicItem item;

    /**
     * The Bundle must carry the MusicItem under tag_item, because onCreate reads it from there.
     */
    public static MusicInfoDialog newInstance(Bundle b) {
        MusicInfoDialog mid = new MusicInfoDialog();
        mid.setArguments(b);
        return mid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = getArguments().getParcelable(Constant.tag_item);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested here, before onCreateView's content is attached to
        // the window.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.info_dialog_layout, container, false);
        // Returns the same container, which now holds the info_layout rows as its child.
        v = adjustDialog(inflater, v);
        return v;
    }//onCreateView

    private LinearLayout adjustDialog(LayoutInflater inflater, LinearLayout v) {
        // Inflated with v as parent only for its layout parameters; it is attached later by
        // addView.
        View baseLayout = inflater.inflate(R.layout.info_layout, v, false);

        titleTV = baseLayout.findViewById(R.id.value_track);
        artistTV = baseLayout.findViewById(R.id.value_artist);
        qualityTV = baseLayout.findViewById(R.id.value_quality);
        sizeTV = baseLayout.findViewById(R.id.value_size);

        try {
            SizeProcess sizeProcess = new SizeProcess();
            sizeProcess.execute(item.getUrl(), item.getUri());
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            QualityProcess qualityProcess = new QualityProcess();
            // The numeric duration is converted to text because the task takes only strings.
            qualityProcess.execute(item.getUrl(), String.valueOf(item.getDuration()), item.getUri());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Title and artist are set right away; a failure here is logged and leaves those fields
        // blank.
        try {
            titleTV.setText(item.getTitle());
            artistTV.setText(item.getArtist());
        } catch (Exception e) {
            e.printStackTrace();
        }

        v.addView(baseLayout);
        return v;
    }//adjustDialog

    @SuppressLint("StaticFieldLeak")
    private class SizeProcess extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String[] strings) {
            String url = strings[0];
            String uri = strings[1];
            // An empty URL means the item has only a local URI, so the size is read from there.
            if (url.equals("")) {
                return Helper.getSizeUri(uri);
            }
            return Helper.getSize(url);
        }

        @Override
        protected void onPostExecute(String o) {
            sizeTV.setText(o);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class QualityProcess extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String url = strings[0];
            String duration = strings[1];
            String uri = strings[2];
            if (url.equals("")) {
                return Helper.getQualityUri(uri, duration);
            }
            return Helper.getQuality(url, duration);
        }

        @Override
        protected void onPostExecute(String s) {
            // Appends the unit to the bitrate text returned by Helper.
            qualityTV.setText(s + "kbps");
        }
    }
}//MusicInfoDialog
