/*
 * Builds the settings screen. It fills in the user's first name, last name and avatar from a VK
 * users.get request, and it shows or hides a promotional row based on values fetched from Firebase
 * Remote Config. One click handler covers three actions: logout (after a confirm dialog), removing
 * ads (which also joins a VK group) and opening an app link. The remote config callback fills
 * appID asynchronously, and the click handler reads it. Default shared preferences supply the
 * access token and user id, and they hold the remove_ads flag that later visits read.
 */
package ru.syvitro.playerforvk.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONObject;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.activity.LoginActivity;

public class SettingsFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = SettingsFragment.class.getSimpleName();
    private CircleImageView imageView;
    private Button btnLogout;
    private Button btnRemoveAds;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    /**
     * Fetch expiry in seconds, so fetched values are reused for up to an hour before the server is
     * asked again.
     */
    private int cacheExpiration = 3600;
    private TextView name;
    private TextView surname;
    private TextView downloadHere, txtRipple;
    private SharedPreferences preferences;
    /**
     * Stays null until a remote config fetch succeeds; the download link does nothing while it is
     * null.
     */
    private String appID;
    private LinearLayout adsRipple;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_settings, container, false);

        // Must run before setOnClickListeners, because the button fields are still null until
        // findViewById fills them.
        initializeComponents(view); // getting all the views
        setOnClickListeners(btnLogout, btnRemoveAds, downloadHere); // setting click Listeners

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);
        // Defaults from the XML resource are what getString returns until a fetch has been
        // activated.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);

        // Developer mode was set off just above, so this check finds it false and the one-hour
        // expiry stands.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(getActivity(), (Task<Void> task) -> {
                    if (task.isSuccessful()) {
                        // Fetched values only become visible to getString after activation;
                        // without this call the reads below return the defaults or older values.
                        mFirebaseRemoteConfig.activateFetched();
                        String text = mFirebaseRemoteConfig.getString("text");
                        appID = mFirebaseRemoteConfig.getString("id");
                        if (text != null && appID != null) {

                            // The row is shown only when both values are non-empty; for example,
                            // text "Try it" with an empty id hides it.
                            if (!text.isEmpty() && !appID.isEmpty()) {
                                adsRipple.setVisibility(View.VISIBLE);

                                txtRipple.setText(text);
                            } else {
                                adsRipple.setVisibility(View.GONE);
                            }
                        } else {
                            adsRipple.setVisibility(View.GONE);
                        }

                    } else {
                        // On a failed fetch the row keeps whatever visibility the layout gave it.
                        Log.e(TAG, "firebase remote config error");
                    }
                });

        // Defaults to true, so on a fresh install or after logout clears preferences the button
        // shows until it is pressed.
        if (preferences.getBoolean("remove_ads", true)) {
            btnRemoveAds.setVisibility(View.VISIBLE);
        } else {
            btnRemoveAds.setVisibility(View.GONE);
        }

        // setting user avatar in settings activity
        VKRequest vkRequestAdd = VKApi.users().get(VKParameters.from("fields", "photo_200",
                "count", 1, "access_token", preferences.getString("ACCESS_TOKEN", "NA"),
                "owner_id", preferences.getString("USER_ID", "NA")));
        // The request uses the token and user id saved in preferences, and "NA" is sent when
        // either is missing.
        vkRequestAdd.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                super.onComplete(response);
                try {
                    // Expects a "response" array whose first object carries first_name, last_name
                    // and photo_200; any missing key or empty array lands in the catch and leaves
                    // the views unchanged.
                    JSONObject jsonObject1 = response.json.getJSONArray("response").getJSONObject(0);
                    name.setText(jsonObject1.getString("first_name"));
                    surname.setText(jsonObject1.getString("last_name"));
                    // Picasso downloads the avatar in the background and sets it into the image
                    // view when it arrives.
                    Picasso.with(getActivity()).load(jsonObject1.getString("photo_200")).into(imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VKError error) {
                super.onError(error);
                Log.e(TAG, String.valueOf(error));
            }
        });

        return view;
    }

    /**
     * setting up click listeners
     */
    private void setOnClickListeners(View... views) {
        // Every passed view reports to onClick, which tells them apart by view id.
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    /**
     * setting views by id
     */
    private void initializeComponents(View view) {

        btnLogout = view.findViewById(R.id.btn_logout);
        btnRemoveAds = view.findViewById(R.id.btn_remove_ads);
        imageView = view.findViewById(R.id.icon_user);
        name = view.findViewById(R.id.txt_name);
        surname = view.findViewById(R.id.txt_surname);
        downloadHere = view.findViewById(R.id.txt_download_here);
        txtRipple = view.findViewById(R.id.txt_ripple);
        adsRipple = view.findViewById(R.id.ads_ripple);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_logout:// logout button listener
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // setting the message and buttons
                builder.setMessage(R.string.message_question_logout);
                // Only the two buttons can close the dialog; back presses and outside taps are
                // ignored.
                builder.setCancelable(false);
                builder.setPositiveButton(R.string.txt_logout,
                        (dialog, which) -> logOut());
                builder.setNegativeButton(R.string.txt_cancel, (dialog, which) -> dialog.cancel());

                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                break;

            case R.id.btn_remove_ads:// remove ads listener
                // getActivity() is null once the fragment is detached, and the toast and
                // preference calls need it.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.message_error_ads, Toast.LENGTH_SHORT).show();
                    btnRemoveAds.setVisibility(View.GONE);
                    // Persisting false keeps the button hidden on later visits (see the check in
                    // onCreateView) until logout clears preferences.
                    preferences.edit().putBoolean("remove_ads", false).apply();

                    // joining group after pressing remove ads button
                    String token = preferences.getString("ACCESS_TOKEN", "NA");
                    // Joins the group with this fixed id using the stored token; the outcome is
                    // only logged and never shown to the user.
                    VKApi.groups().join(VKParameters.from("access_token", token, "group_id", "130168900")).executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);

                            Log.i(TAG, "Joined to => 130168900");
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            Log.e(TAG, "Group join failed =>" + error.errorMessage + "\n" + error, error.httpError);
                        }
                    });
                }
                break;
            case R.id.txt_download_here:// download app listener
                // The target is the app_address string with the remote appID appended, for example
                // app_address + "xyz".
                if (getActivity() != null && appID != null) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getResources().getString(R.string.app_address) + appID)));
                }
                break;
            default:
                break;
        }
    }

    private void logOut() {

        // Clearing all preferences removes the token, the user id and the remove_ads flag
        // together.
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = mPref.edit();
        // clearing all app preferences
        editor.clear().apply();

        // finishing the current activity and go to LoginActivity
        getActivity().finish();
        // finish() only schedules the activity's end, so getActivity() still returns it for
        // building and starting this intent.
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        startActivity(intent);
    }
}
