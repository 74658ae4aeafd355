/*
 * Shows the now-playing screen of a music player and turns user actions into calls on the hosting
 * activity through OnFragmentInteractionListener. Playback state arrives as "music" broadcasts,
 * received only between onStart and onStop: preparing events fill in the artist, title, duration,
 * cover and add/remove buttons, and tick events move the seek bar and the elapsed time. User input
 * flows the other way: seek bar drags, the play, repeat and shuffle toggles, and taps or holds on
 * previous/next all become listener calls. Add, remove, info and download act on the item from the
 * last preparing broadcast, through VK API requests, a dialog or a DownloadTask.
 */
package ru.syvitro.playerforvk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.Observable;
import java.util.Observer;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.back.DownloadTask;
import ru.syvitro.playerforvk.dialog.MusicInfoDialog;
import ru.syvitro.playerforvk.helper.Event;
import ru.syvitro.playerforvk.helper.Helper;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.listener.OnFragmentInteractionListener;
import ru.syvitro.playerforvk.model.MusicItem;

/**
 * Implements the touch and click listeners itself, so a single onTouch and a single onClick serve
 * every registered button and tell them apart by view id; the Observer update does nothing.
 */
public class PlayerFragment extends Fragment implements View.OnTouchListener, View.OnClickListener, Observer {

    private static final String TAG = PlayerFragment.class.getSimpleName();
    /**
     * Set in onAttach. Every playback command goes through it, so it must be set before any view
     * listener fires.
     */
    private OnFragmentInteractionListener fInteractionListener;

    private TextView artistTV, titleTV, curDuration, allDuration;
    private SeekBar audioSeekBar;
    private ImageView imgBackground;
    private FrameLayout imBDownload, imBInfo, imBAdd, imBRemove;
    private ImageButton imBPrev, imBNext;
    private ToggleButton toggleRepeat, toggleShuffle, togglePlaying;
    /**
     * Both hold the default shared preferences. mPref, set in onCreate, stores the repeat and
     * shuffle states; preferences, set in onCreateView, supplies the token and user id.
     */
    private SharedPreferences preferences, mPref;
    /**
     * Read again each time the view is created. They are "NA" when the keys are missing and are
     * sent as they are with the VK requests.
     */
    private String token, userID;
    private InterstitialAd interstitialAd;

    private boolean isPaused;
    /**
     * Null until the first MP_PREPARING broadcast; every onClick action is skipped while it is
     * null.
     */
    private MusicItem item;

    //-----------------Previous & Next Perform-------------------
    private AdRequest adRequest;
    /**
     * Time of the last press on previous or next, used to tell a tap from a hold.
     */
    private long downTime;
    /**
     * Time of the last seek step sent by a hold thread. The previous and next buttons share it.
     */
    private long lastSeekTime;
    /**
     * Volatile because the UI thread writes it and the hold thread polls it in a loop.
     */
    private volatile boolean isReleased;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The ad is loaded here and loaded again each time one is closed, so an ad is usually
        // ready when download is pressed.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_player, container, false);

        // Must run before the listener setup below, because those calls use the fields it fills.
        initializeComponents(rootView);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        token = preferences.getString("ACCESS_TOKEN", "NA");
        userID = preferences.getString("USER_ID", "NA");

        setOnClickListener(
                imBInfo,
                imBDownload,
                imBAdd,
                imBRemove
        );

        setOnTouchListener(
                imBNext,
                imBPrev
        );

        // Sets the seek bar range in milliseconds from the playing item's duration in seconds; for
        // example, "245" gives a max of 245000. A view created in the middle of a track gets no
        // MP_PREPARING until the next track starts.
        if (PlaylistHolder.getInstance().getItemPlaying() != null) {
            audioSeekBar.setMax(Integer.valueOf(PlaylistHolder.getInstance().getItemPlaying().getDuration()) * 1000);
        }

        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags call playHere. setProgress from ticks reports fromUser as false, so
                // ticks never start a seek.
                if (fromUser)
                    fInteractionListener.playHere(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        setupToggles();

        return rootView;
    }

    private void initializeComponents(View view) {
        artistTV = (TextView) view.findViewById(R.id.player_artist);
        titleTV = (TextView) view.findViewById(R.id.player_title);
        curDuration = (TextView) view.findViewById(R.id.currentDuration);
        allDuration = (TextView) view.findViewById(R.id.allDuration);
        imgBackground = (ImageView) view.findViewById(R.id.img_background);
        audioSeekBar = (SeekBar) view.findViewById(R.id.seek_bar);
        imBDownload = (FrameLayout) view.findViewById(R.id.player_download);
        imBInfo = (FrameLayout) view.findViewById(R.id.player_info);
        imBAdd = (FrameLayout) view.findViewById(R.id.player_add);
        imBRemove = (FrameLayout) view.findViewById(R.id.player_remove);
        imBPrev = (ImageButton) view.findViewById(R.id.player_prev);
        imBNext = (ImageButton) view.findViewById(R.id.player_next);
        toggleRepeat = (ToggleButton) view.findViewById(R.id.player_repeat);
        toggleShuffle = (ToggleButton) view.findViewById(R.id.player_shuffle);
        togglePlaying = (ToggleButton) view.findViewById(R.id.player_playButton);
        // Checked before setupToggles attaches its listener, so this starting state does not call
        // resumeMusic.
        togglePlaying.setChecked(true);
    }

    private void setOnTouchListener(View... views) {
        for (View v : views) {
            v.setOnTouchListener(this);
        }
    }

    private void loadInterstitialAd() {
        adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop. Broadcasts sent while the fragment is stopped are
        // missed until the next preparing event refreshes the view.
        getActivity().registerReceiver(receiver, new IntentFilter("music"));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            fInteractionListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    private void setOnClickListener(View... views) {
        for (View v : views) {
            v.setOnClickListener(this);
        }
    }

    private void setupToggles() {
        // The saved states are restored before the listeners are attached, so restoring them calls
        // neither setRepeatMode nor setShuffleMode. After that, each change is both saved and sent
        // to the host.
        toggleShuffle.setChecked(mPref.getBoolean("shuffle", false));
        toggleRepeat.setChecked(mPref.getBoolean("repeat", false));

        toggleRepeat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mPref.edit().putBoolean("repeat", isChecked).apply();
            fInteractionListener.setRepeatMode(isChecked);
        });

        toggleShuffle.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mPref.edit().putBoolean("shuffle", isChecked).apply();
            fInteractionListener.setShuffleMode(isChecked);
        });

        // Every change of the checked state reaches the host as resume or pause, including the
        // setChecked calls made in initTitle and on MP_PREPARED.
        togglePlaying.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked)
                fInteractionListener.resumeMusic();
            else
                fInteractionListener.pauseMusic();
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The event is read from the "service_command" extra; any event other than the
                // three handled below is ignored.
                Event event = (Event) intent.getSerializableExtra("service_command");
                switch (event) {
                    case MP_TICK:
                        // The elapsed position in milliseconds, the same unit as the seek bar max.
                        int millis = intent.getIntExtra("PROG_MILLIS", 0);
                        setProgress(millis);
                        break;
                    case MP_PREPARING:
                        // Stored so that the click actions work on the track most recently
                        // announced.
                        item = intent.getParcelableExtra("ITEM");
                        isPaused = intent.getBooleanExtra("EX_IS_PAUSED", false);
                        initTitle(item, isPaused);
                        break;
                    case MP_PREPARED:
                        togglePlaying.setChecked(true);
                        break;
                }
            }
        }
    };

    private void initTitle(MusicItem item, boolean isPaused) {
        if (item != null) {
            togglePlaying.setChecked(!isPaused);
            artistTV.setText(item.getArtist());
            titleTV.setText(item.getTitle());
            // The section value decides which button shows: 1 shows remove only, 3 shows neither,
            // and any other value shows add only.
            if (item.getSection() == 1) {
                imBAdd.setVisibility(View.GONE);
                imBRemove.setVisibility(View.VISIBLE);
            } else if (item.getSection() == 3) {
                imBAdd.setVisibility(View.GONE);
                imBRemove.setVisibility(View.GONE);
            } else {
                imBAdd.setVisibility(View.VISIBLE);
                imBRemove.setVisibility(View.GONE);
            }

            // The duration is a string of seconds. For "245", minutes is "4" and seconds is 245 -
            // 240 = "5", padded to "04:05"; 100 minutes or more keeps three digits.
            String minutes = String.valueOf(Integer.parseInt(item.getDuration()) / 60);
            String seconds = String.valueOf(Integer.parseInt(item.getDuration()) - (Integer.parseInt(minutes) * 60));

            if (minutes.length() == 1) minutes = "0" + minutes;
            if (seconds.length() == 1) seconds = "0" + seconds;

            allDuration.setText(minutes + ":" + seconds);
            // Each new track, also one that starts on its own, sets the seek bar's range.
            audioSeekBar.setMax(Integer.parseInt(item.getDuration()) * 1000);
            try {
                // If the Picasso load throws, the default image is loaded instead.
                Log.e(TAG, item.getImage());
                Picasso.with(getActivity()).load(item.getImage()).placeholder(R.drawable.ic_loading).into(imgBackground);
            } catch (Exception e) {
                Picasso.with(getActivity()).load(R.drawable.ic_def).into(imgBackground);
            }
        }
    }

    private void setProgress(int progressValue) {
        // Integer division truncates to whole seconds before rounding, so 65999 ms is shown as 65
        // seconds, while the seek bar gets the full millisecond value.
        curDuration.setText(Helper.convertSecondsToMinutes(Math.round(progressValue / 1000)));
        audioSeekBar.setProgress(progressValue);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop: ");
        // Must match the registration in onStart.
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_add:
                if (item != null) {
                    // Adds the track to the user's audio, using the item's own owner id and audio
                    // id.
                    VKRequest vkRequestAdd = VKApi.audio().add(VKParameters.from(
                            "access_token", token,
                            "user_id", userID,
                            "owner_id", item.getOwner_id(),
                            "audio_id", item.getId())
                    );

                    vkRequestAdd.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            Log.e(TAG, response.responseString);
                            // The response can arrive after the fragment is detached, when
                            // getActivity() returns null; the toast is skipped in that case.
                            if (getActivity() != null) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.message_music_added,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            Log.e(TAG, String.valueOf(error));
                            if (getActivity() != null) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.message_error_ads,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    });
                }
                break;
            case R.id.player_download:
                if (item != null) {
                    // An item with an empty URL is not downloaded, and the user is asked to try
                    // again. Otherwise the interstitial is shown after the download starts, but
                    // only if an ad has finished loading.
                    if (!item.getUrl().equals("")) {
                        new DownloadTask(getActivity()).execute(item);
                        if (interstitialAd.isLoaded()) {
                            interstitialAd.show();
                        }
                    } else
                        Toast.makeText(getActivity(), R.string.message_download_again, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.player_info:
                // Any existing "dialog" fragment is removed in the same transaction that shows the
                // new one, so only one info dialog exists. If item is null, the transaction is
                // never committed and nothing changes.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }

                if (item != null) {
                    Bundle b = new Bundle();
                    b.putParcelable("item", item);
                    MusicInfoDialog.newInstance(b).show(ft, "dialog");
                }
                break;
            case R.id.player_remove:
                if (item != null) {
                    // The delete request uses the user's own id as owner_id, while the add request
                    // uses the item's owner.
                    VKRequest vkRequestRemove = VKApi.audio().delete(VKParameters.from(
                            "access_token", token,
                            "user_id", userID,
                            "owner_id", userID,
                            "audio_id", item.getId()));

                    vkRequestRemove.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            Log.e(TAG, response.responseString);
                            if (getActivity() != null) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.message_music_removed,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            Log.e(TAG, String.valueOf(error));
                            if (getActivity() != null) {
                                Toast.makeText(
                                        getActivity(),
                                        R.string.message_error_ads,
                                        Toast.LENGTH_SHORT
                                ).show();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void update(Observable observable, Object data) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int id = v.getId();

        switch (id) {
            case R.id.player_prev:
                // On press, the handler records the time, highlights the button and starts a hold
                // thread. The thread waits 200 ms, then loops until release and calls seekBackward
                // whenever more than 500 ms have passed since lastSeekTime. Because lastSeekTime
                // starts at 0, the first step follows the wait directly. A 1.3 s hold therefore
                // gives steps at about 0.2, 0.7 and 1.2 s, three seeks in all.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                    v.setBackgroundResource(R.drawable.true_back);
                    isReleased = false;
                    new Thread(() -> {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        while (!isReleased) {
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastSeekTime > 500) {
                                lastSeekTime = currentTime;
                                fInteractionListener.seekBackward();
                            }
                        }
                    }).start();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.false_back);
                    // Setting this ends the thread's loop. A release within 200 ms stops the
                    // thread before any seek, so a tap only changes the track.
                    isReleased = true;
                    // A cancelled touch only ends the hold.
                    if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - downTime < 200) {
                        fInteractionListener.playPrevious();
                    }
                }

                // The range is read again from PlaylistHolder after every touch event on this
                // button.
                if (PlaylistHolder.getInstance().getItemPlaying() != null) {
                    audioSeekBar.setMax(Integer.valueOf(PlaylistHolder.getInstance().getItemPlaying().getDuration()) * 1000);
                }
                // Returning true consumes ACTION_DOWN, which the view needs in order to receive
                // the later UP or CANCEL.
                return true;
            case R.id.player_next:
                // Same flow as previous, but with seekForward while held and playNext on a tap.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = System.currentTimeMillis();
                    v.setBackgroundResource(R.drawable.true_prev);
                    isReleased = false;
                    new Thread(() -> {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        while (!isReleased) {
                            long currentTime = System.currentTimeMillis();
                            if (currentTime - lastSeekTime > 500) {
                                lastSeekTime = currentTime;
                                fInteractionListener.seekForward();
                            }
                        }
                    }).start();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setBackgroundResource(R.drawable.false_prev);
                    isReleased = true;
                    // A cancelled touch only ends the hold.
                    if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - downTime < 200) {
                        fInteractionListener.playNext();
                    }
                }

                if (PlaylistHolder.getInstance().getItemPlaying() != null) {
                    audioSeekBar.setMax(Integer.valueOf(PlaylistHolder.getInstance().getItemPlaying().getDuration()) * 1000);
                }
                return true;
        }
        // Touches on any other view are not consumed.
        return false;
    }
}
