/*
 * Shows a bottom sheet of actions for one track: share the app, or add the track to the user's VK
 * audio or remove it. The track's size and bitrate fill in as background lookups finish.
 * setupDialog builds the view, reads the stored token and user id and the track's arguments, and
 * picks which actions to show from the section in PlaylistHolder. It then starts the two lookups.
 * onClick sends the matching VK request using the values read there, so setupDialog has to have
 * run before any click.
 */
package ru.syvitro.playerforvk.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetDialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.cons.Constant;
import ru.syvitro.playerforvk.helper.Helper;
import ru.syvitro.playerforvk.helper.PlaylistHolder;

public class BottomSheetDialog extends BottomSheetDialogFragment implements View.OnClickListener {

    private static final String           TAG          = BottomSheetDialog.class.getSimpleName();
    private              RelativeLayout   shareRL;
    private              RelativeLayout   addRL;
    private              RelativeLayout   removeRL;
    private              TextView         sizeTV;
    private              TextView         qualityTV;
    /**
     * Token through duration are filled once in setupDialog and then reused by the click handlers
     * and lookups.
     */
    private              String           token;
    private              String           userID;
    private              String           ownerID;
    private              String           id;
    private              String           url;
    private              String           uri;
    private              String           duration;
    /**
     * Kept so the VK callbacks can dismiss the sheet after a request succeeds.
     */
    private              Dialog           dialog;
    private              View             view;
    private              SharedPreferences preferences;
    private              SizeProcess      sizeProcess;
    private              QualityProcess   qualityProcess;


    @SuppressLint("RestrictedApi")
    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        this.dialog = dialog;
        view = View.inflate(getActivity(), R.layout.bottom_sheet_layout, null);
        //initialize items
        initializeComponents(view);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Missing preferences give json_def, which is then sent as the token or user id.
        token = preferences.getString(Constant.tag_token, Constant.json_def);
        userID = preferences.getString(Constant.tag_user_id, Constant.json_def);
        // Requires a non-null arguments Bundle. The url must be non-null, since both lookups call
        // equals on it, and duration must be stored as a String to be read back.
        url = getArguments().getString(Constant.tag_url);
        uri = getArguments().getString(Constant.tag_uri);
        duration = getArguments().getString(Constant.tag_duration);
        ownerID = getArguments().getString(Constant.tag_owner_id);
        id = getArguments().getString(Constant.tag_id);
        setOnClickListeners(shareRL, addRL, removeRL);
        // The section only decides which of the add and remove rows are visible.
        int section = PlaylistHolder.getInstance().getSectionDialog();
        setActions(section);
        try {
            // Each lookup runs in its own task. An exception while starting one is logged and
            // leaves its text view unchanged without stopping the other.
            sizeProcess = new SizeProcess();
            sizeProcess.execute(url, uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            qualityProcess = new QualityProcess();
            qualityProcess.execute(url, String.valueOf(duration), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.setContentView(view);
    }//setupDialog

    /**
     * Section 1 shows only remove, section 3 hides both, and any other value, including 0, shows
     * only add. The share row is not touched here.
     */
    private void setActions(int section) {
        if (section == 1) {
            addRL.setVisibility(View.GONE);
            removeRL.setVisibility(View.VISIBLE);
        } else if (section == 3) {
            addRL.setVisibility(View.GONE);
            removeRL.setVisibility(View.GONE);
        } else {
            addRL.setVisibility(View.VISIBLE);
            removeRL.setVisibility(View.GONE);
        }
    }//setActions

    /**
     * Registers this fragment as the listener, so all three rows reach onClick and are told apart
     * by view id.
     */
    private void setOnClickListeners(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }//setOnClickListeners

    private void initializeComponents(View view) {
        qualityTV = view.findViewById(R.id.item_quality);
        sizeTV = view.findViewById(R.id.item_size);
        shareRL = view.findViewById(R.id.rl_share);
        addRL = view.findViewById(R.id.rl_add_to_my_music);
        removeRL = view.findViewById(R.id.rl_remove_from_my_music);
    }//initializeComponents

    @Override
    public void onClick(View v) {
        VKRequest request;
        switch (v.getId()) {
            case R.id.rl_share:
                try {
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("text/plain");
                    // The shared text is the app_address string followed by the package name.
                    i.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.app_address) + "ru.syvitro.playerforvk");
                    startActivity(Intent.createChooser(i, getResources().getString(R.string.share_title)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.rl_add_to_my_music:
                // Identifies the audio by the owner and id from the arguments; all parameter
                // values are passed as strings.
                request = VKApi.audio().add(VKParameters.from(VKApiConst.ACCESS_TOKEN, token, "user_id", userID, "owner_id", ownerID, "audio_id", id));
                // The callback arrives after the request ends, when the sheet may already be
                // detached; hence the getActivity checks.
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        Log.e(TAG, response.responseString);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.message_music_added, Toast.LENGTH_SHORT).show();
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        Log.e(TAG, String.valueOf(error));
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.message_error_ads, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
            case R.id.rl_remove_from_my_music:
                // Unlike add, owner_id here is the current user id, not the owner from the
                // arguments.
                request = VKApi.audio().delete(VKParameters.from(VKApiConst.ACCESS_TOKEN, token, "user_id", userID, "owner_id", userID, "audio_id", id));
                request.executeWithListener(new VKRequest.VKRequestListener() {
                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);
                        Log.e(TAG, response.responseString);
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.message_music_removed, Toast.LENGTH_SHORT).show();
                        }
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        Log.e(TAG, String.valueOf(error));
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.message_error_ads, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                break;
        }
    }//onClick

    @SuppressLint("StaticFieldLeak")
    private class SizeProcess extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String[] strings) {
            String url = strings[0];
            String uri = strings[1];
            if (url.equals("")) {
                return Helper.getSizeUri(uri);
            }
            return Helper.getSize(url);
        }

        @Override
        protected void onPostExecute(String o) {
            // Runs on the main thread, after setupDialog has built sizeTV.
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
            // Appends the unit to Helper's number, so a result of 320 is shown as 320kbps.
            qualityTV.setText(s + "kbps");
        }
    }
}//BottomSheetDialog
