/*
 * Player screen that binds to MusicService while it is visible and forwards each playback control
 * from OnFragmentInteractionListener to the bound service. onStart sets the "inside_player"
 * preference to true and binds; onStop sets it to false and unbinds. Controls that arrive before
 * the first connection are dropped, because mService is still null. The share menu item sends a
 * text link made from app_address and the package name.
 */
package ru.syvitro.playerforvk.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.listener.OnFragmentInteractionListener;
import ru.syvitro.playerforvk.model.MusicItem;
import ru.syvitro.playerforvk.service.MusicService;

public class PlayerActivity extends AppCompatActivity implements OnFragmentInteractionListener {

    private static final String TAG = PlayerActivity.class.getSimpleName();
    private MusicService mService;
    /**
     * Set true when the connection is made and false when it is lost.
     */
    private boolean mBound = false;
    private Toolbar toolbar;
    private ImageView imgBack;
    /**
     * Default shared preferences, used only for the "inside_player" flag.
     */
    private SharedPreferences mPref;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // setStatusBarColor exists only from Lollipop on, so older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(getResources().getColor(R.color.colorLightGrey));
        }
        mPref = PreferenceManager.getDefaultSharedPreferences(this);

        initializeComponents();

        setSupportActionBar(toolbar);
        imgBack.setOnClickListener((v) -> finish());
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Makes the hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void initializeComponents() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        imgBack = (ImageView) findViewById(R.id.back);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // True only between onStart and onStop, so the flag marks this screen as visible.
        mPref.edit().putBoolean("inside_player", true).apply();

        Intent intent = new Intent(this, MusicService.class);
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mPref.edit().putBoolean("inside_player", false).apply();

        // onStart always binds, so the binding is released whether or not it connected or was
        // since disconnected.
        unbindService(mConnection);
    }

    /**
     * The binder is cast to MusicServiceBinder to reach the service object directly, and mService
     * is kept for the control methods below.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected: ");
            MusicService.MusicServiceBinder binder = (MusicService.MusicServiceBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected: ");
            mBound = false;
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share: {
                try {
                    // Any exception from the holder or from sharing is printed, and the item is
                    // still passed on to the superclass.
                    share(PlaylistHolder.getInstance().getLastPlaying());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a plain-text send intent and shows it in a chooser with the share_title text; the
     * item passed in is not used in the message.
     */
    private void share(MusicItem itemPlaying) {
        try {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT,
                    getResources().getString(R.string.app_address) + "ru.syvitro.playerforvk");
            startActivity(Intent.createChooser(i, getResources().getString(R.string.share_title)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void playHere(int position) {
        // Each control forwards only once the service has connected; before that the call has no
        // effect.
        if (mService != null)
            mService.playHere(position);
    }

    @Override
    public void playNext() {
        if (mService != null)
            mService.playNext();
    }

    @Override
    public void playPrevious() {
        if (mService != null)
            mService.playPrevious();
    }

    @Override
    public void seekForward() {
        if (mService != null)
            mService.seekForward();
    }

    @Override
    public void seekBackward() {
        // The interface's seekBackward maps to the service's seekBack.
        if (mService != null)
            mService.seekBack();
    }

    @Override
    public void setShuffleMode(boolean isShuffle) {
        if (mService != null)
            mService.setShuffleMode(isShuffle);
    }

    @Override
    public void setRepeatMode(boolean isRepeat) {
        if (mService != null)
            mService.setRepeatMode(isRepeat);
    }

    @Override
    public void pauseMusic() {
        if (mService != null)
            mService.pauseMusic();
    }

    @Override
    public void resumeMusic() {
        if (mService != null)
            mService.resumeMusic();
    }
}
