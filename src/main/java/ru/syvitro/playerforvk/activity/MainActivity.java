/*
 * Hosts the five-page tabbed main screen and passes the user's actions on music items to
 * MusicService. onCreate builds the pager and tabs and opens a browser page when launched with an
 * "id" extra. It sends the user to LoginActivity when no USER_ID is stored; otherwise continues()
 * asks for storage permission, loads ads and colours the tabs. While the activity is started, a
 * receiver on the "music" broadcast animates or stops the equalizer view according to the
 * service's events. The selected page index, lastSection, is copied into PlaylistHolder, tagged
 * onto each new playlist, and decides how Back behaves.
 */
package ru.syvitro.playerforvk.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.playerforvk.R;
import ru.syvitro.playerforvk.adapter.DownloadedAdapter;
import ru.syvitro.playerforvk.adapter.ViewPagerAdapter;
import ru.syvitro.playerforvk.back.DownloadTask;
import ru.syvitro.playerforvk.fragment.DownloadedFragment;
import ru.syvitro.playerforvk.fragment.MyMusicFragment;
import ru.syvitro.playerforvk.fragment.MyPlaylistFragment;
import ru.syvitro.playerforvk.fragment.SearchFragment;
import ru.syvitro.playerforvk.fragment.SettingsFragment;
import ru.syvitro.playerforvk.helper.Event;
import ru.syvitro.playerforvk.helper.Helper;
import ru.syvitro.playerforvk.helper.PlaylistHolder;
import ru.syvitro.playerforvk.listener.MusicItemListener;
import ru.syvitro.playerforvk.model.MusicItem;
import ru.syvitro.playerforvk.service.MusicService;

public class MainActivity extends AppCompatActivity implements MusicItemListener {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Request code passed with the WRITE_EXTERNAL_STORAGE request in continues().
     */
    private final static int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 0x1A;
    private ViewPager vPager;
    private View eqButton;
    private TabLayout tLayout;
    private EqualizerView eView;
    private InterstitialAd interstitialAd;
    /**
     * Icon index i goes to tab i, so this order must match the fragment order in setupViewPager:
     * search, my music, playlist, downloaded, settings.
     */
    private int[] tIcons = {
            R.drawable.search,
            R.drawable.my_music,
            R.drawable.my_playlist,
            R.drawable.download,
            R.drawable.info
    };
    /**
     * Set by exit() and cleared 2000 ms later; a second Back inside that window closes the
     * activity.
     */
    private boolean backToExitPressed = false;
    /**
     * Index of the selected pager page, starting at 0; page 2 gets its own Back handling in
     * onBackPressed.
     */
    private int lastSection = 0;
    private BroadcastReceiver bReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            if (intent != null) {
                try {
                    // A missing extra gives null, and switching on null throws; an extra of
                    // another type fails the cast. The catch below prints either error and the
                    // bars stay as they were.
                    Event event = (Event) intent.getSerializableExtra("service_command");
                    switch (event) {
                        case MP_PREPARING: {
                            // MP_PREPARING changes the bars only when the EX_IS_PLAYING flag is
                            // sent: true starts the animation, false stops it.
                            if (intent.hasExtra("EX_IS_PLAYING")) {
                                if (intent.getBooleanExtra("EX_IS_PLAYING",
                                        false))
                                    eView.animateBars();
                                else {
                                    eView.stopBars();
                                }
                            }

                            break;
                        }
                        case MP_PREPARED: {
                            // Checking isAnimating keeps an animation that is already running from
                            // being started again.
                            if (!eView.isAnimating())
                                eView.animateBars();
                            break;
                        }
                        case MP_STOP: {
                            if (eView.isAnimating())
                                eView.stopBars();
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must run first: setupViewPager, setupWithViewPager and setupTabIcons all read the view
        // fields it fills.
        initializeComponents();

        setupViewPager(vPager);

        // setupWithViewPager creates one tab per adapter page, so tabs 0 to 4 exist by the time
        // setupTabIcons runs.
        tLayout.setupWithViewPager(vPager);
        setupTabIcons();
        initEqulizer();

        // The "id" extra is added to the end of the app_address string and opened in the browser
        // on top of this screen.
        String id = getIntent().getStringExtra("id");
        if (id != null) {
            Log.e(TAG, "firebase_value not null");
            Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getApplicationContext().getResources().getString(R.string.app_address) + id));
            startActivity(browserIntent);
        }

        String user_id = PreferenceManager.getDefaultSharedPreferences(this).getString("USER_ID", "NA");
        // "NA" is the default, so it means no user id is stored. finish() does not end onCreate,
        // so the page listener and token lookup below still run.
        if (user_id.equals("NA")) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            continues();
        }

        vPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                lastSection = position;
                // The holder keeps the page index so other screens can read which section is
                // showing.
                PlaylistHolder.getInstance().setSectionDialog(lastSection);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The token is only logged here.
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Token: " + token);
    }

    /**
     * Runs only for a logged-in user. It requests storage permission if it is not yet granted,
     * then starts the banner and interstitial ads and adds the tab colour listener.
     */
    private void continues() {
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        );
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // Both branches make the same request; no rationale is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }

        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_ad_unit_id));
        // Any failure finding or loading the banner is printed, so the rest of the setup below
        // still runs.
        try {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

        } catch (Exception e) {
            e.printStackTrace();
        }

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.full_ad_unit_id));
        // Reloading after each close keeps an ad ready for the next download in
        // onDownloadButtonPressed.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadInterstitialAd();
            }
        });
        loadInterstitialAd();

        tLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The selected tab's icon turns white and unselected ones use colorPrimarySoDark,
                // the same colours setupTabIcons sets at start.
                int tabIconColor = ContextCompat.getColor(MainActivity.this, R.color.colorWhite);
                if (tab.getIcon() != null)
                    tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
                // Moving to any tab other than 0, the search page, hides the soft keyboard of the
                // focused view.
                if (tab.getPosition() != 0) {
                    View view = MainActivity.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager)
                                MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null)
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int tabIconColor = ContextCompat.getColor(MainActivity.this, R.color.colorPrimarySoDark);
                if (tab.getIcon() != null)
                    tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                int tabIconColor = ContextCompat.getColor(MainActivity.this, R.color.colorPrimarySoDark);
                if (tab.getIcon() != null)
                    tab.getIcon().setColorFilter(tabIconColor, PorterDuff.Mode.SRC_IN);
            }
        });
    }

    /**
     * Needs interstitialAd, which continues() creates, so it must not be called before that.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart: ");

        // Registering here and unregistering in onStop keeps the pair balanced; unregistering a
        // receiver that is not registered throws. The service is started again on every onStart.
        registerReceiver(bReceiver, new IntentFilter("music"));
        startService(new Intent(this, MusicService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop: ");
        unregisterReceiver(bReceiver);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    private void initializeComponents() {
        eqButton = findViewById(R.id.equalizer);
        vPager = (ViewPager) findViewById(R.id.vp_main);
        // With a limit of 5, every one of the five pages stays attached while the user switches
        // tabs, so none is rebuilt.
        vPager.setOffscreenPageLimit(5);
        tLayout = (TabLayout) findViewById(R.id.tab_main);
        eView = (EqualizerView) findViewById(R.id.equalizer_view);

        FirebaseApp.initializeApp(this);
    }

    private void setupViewPager(ViewPager mViewPager) {
        ViewPagerAdapter vpAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        vpAdapter.addFrag(new SearchFragment(), getResources().getString(R.string.frag_title_search));
        vpAdapter.addFrag(new MyMusicFragment(), getResources().getString(R.string.frag_title_my_music));
        vpAdapter.addFrag(new MyPlaylistFragment(), getResources().getString(R.string.frag_title_my_playlist));
        vpAdapter.addFrag(new DownloadedFragment(), getResources().getString(R.string.frag_title_download));
        vpAdapter.addFrag(new SettingsFragment(), getResources().getString(R.string.frag_title_settings));
        mViewPager.setAdapter(vpAdapter);
    }

    /**
     * Tab 0 is the first one selected, so its icon is white and the other four are dark. Each
     * getTabAt call assumes setupWithViewPager has already made five tabs.
     */
    private void setupTabIcons() {
        if (tLayout != null) {
            tLayout.getTabAt(0).setIcon(tIcons[0]);
            int tabIcon0Color = ContextCompat.getColor(this, R.color.colorWhite);
            tLayout.getTabAt(0).getIcon().setColorFilter(tabIcon0Color, PorterDuff.Mode.SRC_IN);

            tLayout.getTabAt(1).setIcon(tIcons[1]);
            int tabIcon1Color = ContextCompat.getColor(this, R.color.colorPrimarySoDark);
            tLayout.getTabAt(1).getIcon().setColorFilter(tabIcon1Color, PorterDuff.Mode.SRC_IN);

            tLayout.getTabAt(2).setIcon(tIcons[2]);
            int tabIcon2Color = ContextCompat.getColor(this, R.color.colorPrimarySoDark);
            tLayout.getTabAt(2).getIcon().setColorFilter(tabIcon2Color, PorterDuff.Mode.SRC_IN);

            tLayout.getTabAt(3).setIcon(tIcons[3]);
            int tabIcon3Color = ContextCompat.getColor(this, R.color.colorPrimarySoDark);
            tLayout.getTabAt(3).getIcon().setColorFilter(tabIcon3Color, PorterDuff.Mode.SRC_IN);

            tLayout.getTabAt(4).setIcon(tIcons[4]);
            int tabIcon4Color = ContextCompat.getColor(this, R.color.colorPrimarySoDark);
            tLayout.getTabAt(4).getIcon().setColorFilter(tabIcon4Color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void initEqulizer() {
        // The equalizer button opens PlayerActivity.
        eqButton.setOnClickListener(view -> startActivity(new Intent(MainActivity.this, PlayerActivity.class)));
    }

    @Override
    public void onPlayButtonPressed(MusicItem item, List<MusicItem> items, boolean inCustomPlaylist) {
        // The list passed in becomes the holder's new playlist, tagged with the page it came from.
        // itemPlaying is read from this new holder.
        PlaylistHolder playlistHolder = PlaylistHolder.newInstance(items);
        MusicItem itemPlaying = playlistHolder.getItemPlaying();
        PlaylistHolder.getInstance().setSection(lastSection);
        // Network items need a connection; without one, a toast is shown and nothing plays.
        // Tapping the item that is already playing, matched by its string id, pauses it; any other
        // item starts.
        if (!inCustomPlaylist) {
            if (Helper.getInstance(this).isNetworkReady()) {
                try {
                    if (itemPlaying != null
                            && playlistHolder.getItemPlaying().getId().equals(item.getId())) {
                        Log.e(TAG, "Network item paused");
                        MusicService.pauseMusicService(this);
                    } else {
                        Log.e(TAG, "Network item play");
                        MusicService.startMusicService(this, item);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Network item play");
                    MusicService.startMusicService(this, item);
                }
            } else {
                Toast.makeText(this, R.string.message_network, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Stored items are matched by their numeric _id and have a null string id. Tapping the
        // stored item that is already playing pauses it; any other item starts.
        if (itemPlaying != null
                && itemPlaying.get_id() == item.get_id()
                && itemPlaying.getId() == null) {
            Log.e(TAG, "Storage item paused: New " + item.get_id() + ", Last: " + itemPlaying.get_id());
            MusicService.pauseMusicService(this);
        } else {
            Log.e(TAG, "Storage item play");
            MusicService.startMusicService(this, item);
        }
    }

    @Override
    public void onItemLongPressed(MusicItem item) {
        Helper.showBottomDialog(getSupportFragmentManager(), item);
    }

    @Override
    public void onDownloadButtonPressed(MusicItem item) {
        // The download starts at once. The interstitial appears only if one has already loaded, so
        // the tap never waits for an ad.
        new DownloadTask(this).execute(item);
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    @Override
    public void onRemoveButtonPressed(MusicItem item, DownloadedAdapter downloadedAdapter, final int position) {
        new MaterialDialog.Builder(this)
                .title(R.string.txt_remove)
                .content(getResources().getString(R.string.question_remove) + " " + item.getTitle() + " ?")
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> {
                    try {
                        File file = new File(item.getUri());
                        if (!file.delete()) {
                            // The file is still there, so its row and playback stay.
                            Toast.makeText(MainActivity.this, R.string.message_error, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(MainActivity.this, R.string.txt_deleted, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        // This is kept in its own try so the row is removed even if deleting the
                        // file threw.
                        downloadedAdapter.removeItem(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Before any playlist has been built the holder can be null, so an empty one
                    // is made to run the checks below.
                    PlaylistHolder playlistHolder = PlaylistHolder.getInstance();
                    if (playlistHolder == null) {
                        playlistHolder = PlaylistHolder.newInstance(new ArrayList<>());
                    }
                    MusicItem itemPlaying = playlistHolder.getItemPlaying();
                    // If the deleted file is the stored item now playing, playback pauses. Both
                    // last-playing and playing are set to a MusicItem with _id -1, so later taps
                    // no longer match the removed track.
                    if (itemPlaying != null
                            && itemPlaying.get_id() == item.get_id()
                            && itemPlaying.getId() == null) {
                        MusicService.pauseMusicService(this);
                        playlistHolder.setLastPlaying(new MusicItem(-1));
                        playlistHolder.setItemPlaying(new MusicItem(-1));
                    }
                    // position is treated as an index in the holder's list. Removing a row before
                    // the current track shifts that track down by one, so the index moves too:
                    // removing position 1 while currentPlaying is 3 gives 2.
                    if (position < playlistHolder.getCurrentPlaying()) {
                        playlistHolder.setCurrentPlaying(playlistHolder.getCurrentPlaying() - 1);
                    }
                })
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    @Override
    public void onBackPressed() {
        // Only on page 2, and only while the holder says a playlist is open, does Back post
        // Boolean true to the default EventBus instead of exiting.
        if (lastSection != 2) {
            exit();
        } else {
            if (PlaylistHolder.getInstance().isPlaylistOpen()) {
                EventBus.getDefault().post(true);
            } else {
                exit();
            }
        }
    }

    /**
     * The first press shows a toast and arms backToExitPressed for 2000 ms. A second press inside
     * that time goes to the default Back handling.
     */
    private void exit() {
        if (backToExitPressed) {
            super.onBackPressed();
        } else {
            this.backToExitPressed = true;
            Toast.makeText(this, R.string.message_back, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(() -> backToExitPressed = false, 2000);
        }
    }
}
