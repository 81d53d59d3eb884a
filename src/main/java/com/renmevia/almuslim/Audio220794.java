package com.renmevia.almuslim;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio220794 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheTask;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    private boolean refreshPending;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Both fields stay -1 while no permission flow is pending. pendingPermRequest holds the menu
     * group 1, 2 or 3, and pendingPermArg holds the playlist position the request was made for.
     */
    private int pendingPermRequest = -1;
    private int pendingPermArg = -1;

    private Playlist playlist;
    private CacheSyncTask pendingLoadTask;

    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Overwritten in applyToolbarColors. activeIconColor keeps this value only when no swatch
     * color is given and the toolbar theme attribute resolves to 0.
     */
    private int activeIconColor = -536870913;
    private int inactiveIconColor = -536870913;
    int appNameResId = -1;

    private String statusText;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.renmevia.almuslim.R.string.Audio220794_activity_title);
    }
    private static String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.renmevia.almuslim.R.array.activity_000_classes);
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private boolean retainedInstance;

    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(com.renmevia.almuslim.R.string.Audio220794_activity_title);

        ViewStub stub = (ViewStub)findViewById(com.renmevia.almuslim.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.renmevia.almuslim.R.layout.music_controls);
            // An inflated id of View.NO_ID lets the inflated controls keep the id from their own
            // layout.
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes never resize the RecyclerView itself, so it can skip a full layout pass.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        // This becomes true when the track info dialog was open, or its data was being fetched,
        // before recreation.
        boolean showingOrGettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showingOrGettingTrackInfo = pendingTrack != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title text is shown again before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;

        //  Check to see if the PlaylistManager is still working in the background...
        if (!Audio220794_PlaylistManager.isLoadingOrExpanding(this)) {
            //  Playlist manager has not reported that it is still working, so reload the playlist here.
            playlistExpandable = Playlist.isExpandable(this, com.renmevia.almuslim.R.array.Audio220794_track_types, com.renmevia.almuslim.R.array.Audio220794_track_files);
            if (playlistExpandable) {
                //  Playlist is expandable, so show the expand/refresh menu and load it using the playlist manager.
                needRefreshAction = true;
                // A saved playlist file is accepted only if younger than one day (24 * 60 * 60 *
                // 1000 = 86,400,000 ms). While track info is shown or being fetched after
                // recreation, the maximum age passed is 0.
                loadPlaylist(showingTrackInfo || showingOrGettingTrackInfo ? 0 : (24 * 60 * 60 * 1000));
            } else {
                //  Create a new playlist using the hard-coded arrays.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // expandPlaylist builds its playlist with the same id string.
                playlistExpander.id = "Audio220794/playlist_699373_631726_220794";
                Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this, com.renmevia.almuslim.R.array.Audio220794_track_files, com.renmevia.almuslim.R.array.Audio220794_track_titles, com.renmevia.almuslim.R.array.Audio220794_track_descriptions, com.renmevia.almuslim.R.array.Audio220794_track_types);
                trackExpander.type = Playlist.Type.AUTOMATIC;
                trackExpander.mode = getPlaylistMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.ownerClassName = this.getClass().getName();
                playlist = trackExpander.build();
                setupAdapter();
            }
        } else {
            //  Playlist manager says it is still working; if we are not being reconstructed,
            //  re-calculate the need for expandable playlist...
            if (savedInstanceState == null) {
                // The saved flags are kept on recreation; they are recomputed only on a fresh
                // start.
                playlistExpandable = Playlist.isExpandable(this, com.renmevia.almuslim.R.array.Audio220794_track_types, com.renmevia.almuslim.R.array.Audio220794_track_files);
                needRefreshAction = playlistExpandable;
            }

            //  Show the refresh progress while the playlist is still expanding...
            if (Audio220794_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust music volume on this screen even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdController.setupAds(Audio220794.this, adContainer);

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(com.renmevia.almuslim.R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.renmevia.almuslim.R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without an expandable playlist the refresh item is removed. refreshMenuItem then stays
        // null, so showRefreshAction only sets the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //  Check the correct shuffle mode in the shuffle mode submenu...
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleSubMenu = shuffleModeItem.getSubMenu();
            if (shuffleSubMenu != null) {
                // Every mode other than SEQUENTIAL checks the shuffle-on item.
                int itemIdToCheck = getPlaylistMode() == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemToCheck = shuffleSubMenu.findItem(itemIdToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        //  Check the correct repeat mode in the repeat mode submenu...
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatSubMenu = repeatModeItem.getSubMenu();
            if (repeatSubMenu != null) {
                int itemIdToCheck = 0;
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode) {
                    case ONE_TRACK:
                        itemIdToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemIdToCheck = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemIdToCheck = R.id.repeat_mode_off;
                        break;
                    default:
                        itemIdToCheck = R.id.repeat_mode_off;
                        break;
                }

                MenuItem itemToCheck = repeatSubMenu.findItem(itemIdToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        //  Handle item selection
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items need a loaded playlist. Shuffle items leave handled false, so they
                // are also passed to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.Mode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.Mode.SEQUENTIAL, null);
                break;
            }

            case R.id.refresh: {
                //  Start playlist manager again...
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio220794.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                //   Format text to share
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    //  Send text of the currently playing item...
                    shareText = audioService.getNowPlayingText();
                    // The no-track text counts as nothing playing and is not shared.
                    if (shareText != null && shareText.length() > 0 && !shareText.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, shareText);
                    } else {
                        shareText = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = getNowPlayingLabel(playlist.getCurrentItem());
                }
                // When nothing else is available, the app name is shared.
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                //  Create an intent to share text
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            }
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrack is stored only while a lookup is in progress; on restore, a missing key
        // yields null.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is open; otherwise the previous value
        // is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. EXPANDED status runs the expansion
        // again, SAVED reloads the file with a one-day maximum age, and any other status changes
        // nothing.
        if (playlistExpandable) {
            AdController.onActivityRestarted();

            PlaylistStatus status = Audio220794_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                //  Re-load the saved playlist from file...
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            //  Update the user interface (seek bar, etc.)...
            updateSeekBar();

            // When connecting to a paused service, the elapsed time starts blinking right away
            // instead of waiting for the next state broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            //  Check if playlist has changed, and update if so
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service without tracks takes this activity's playlist and starts from the
                // beginning rather than resuming.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    //  The service has no playlist yet, so hand it the one loaded here.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    //  The service already holds this playlist with its current state, so use the service's copy.
                    playlist = audioServicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setResumeOnStart(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            //  update shuffle and repeat modes based on saved preferences.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            LocalBinder binder = (LocalBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.loadCache("Audio220794_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingLoadTask = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();

        //  Get other settings
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to Audio Service
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent serviceIntent = new Intent("com.renmevia.almuslim.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.renmevia.almuslim.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receiver for service notification
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renmevia.almuslim.broadcast.STATE_CHANGED");
            filter.addAction("com.renmevia.almuslim.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renmevia.almuslim.broadcast.POSITION_CHANGED");
            filter.addAction("com.renmevia.almuslim.broadcast.TRACK_CHANGED");
            filter.addAction("com.renmevia.almuslim.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, filter);
            }
        }

        //  Register Ringtone Receiver
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renmevia.almuslim.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renmevia.almuslim.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        //  Register Playlist Receiver
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        //  Save the playlist to file unless the playlist manager is still busy with it...
        if (playlistExpandable && !Audio220794_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        //  Unbind from Player Service
        if (serviceStarted) {
            // A bind that has not connected yet, or whose service disconnected, is released too;
            // both flags are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        //  Unregister Audio Service broadcast receiver
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        // A null seekBar ends the progress loop at its next run. Nulling the cached title view
        // makes the next updateSeekBar read the title from the service again.
        seekBar = null;
        // hideRefreshAction also clears startProgressWhenReady, so a deferred progress request
        // does not survive into the next start.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the lookup keeps its result from showing a dialog for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        audioService = null;
    }

    @Override
    protected void onUserLeaveHint() { }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    void setupAdapter() {
        if (recyclerView != null) {
            //  Setup the adapter here (or hand the new playlist to the existing one).
            if (recyclerView.getAdapter() == null) {
                // The adapter is created only once. Later playlists are swapped into it, so the
                // RecyclerView keeps its adapter.
                RecyclerView.Adapter adapter = new AudioListAdapter(this, this, this, playlist, com.renmevia.almuslim.R.layout.audio_list_row_audio220794);
                recyclerView.setAdapter(adapter);
            } else {
                AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // The scroll index comes from this activity's own preferences file, written by
                // savePlaylistState; 0 is used when nothing was saved.
                int lastListIndex = prefs.getInt("listIndex", 0/*default*/);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastListIndex); //scroll to listIndex
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean audioServiceHasPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !audioServiceHasPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The order of sources is: saved preference, local playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode playlistMode = null;

        SharedPreferences prefs = getSharedPreferences("com.renmevia.almuslim.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // setRepeatMode stores name(), which valueOf reads back. Any other stored string makes
            // valueOf throw.
            playlistMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.repeatMode;
            } else if (audioService != null) {
                playlistMode = audioService.getRepeatMode();
            } else {
                playlistMode = Playlist.RepeatMode.OFF;
            }
        }

        return playlistMode;
    }

    /**
     * The mode goes to the service, to the local playlist, to the indicator and to the
     * preferences, so all four agree. commit writes the preferences before returning.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        //  Save the current mode in the preferences
        SharedPreferences prefs = getSharedPreferences("com.renmevia.almuslim.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatImageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.Mode getPlaylistMode() {
        Playlist.Mode playlistMode = null;

        SharedPreferences prefs = getSharedPreferences("com.renmevia.almuslim.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            // setPlaylistMode stores name(), which valueOf reads back; the default is SEQUENTIAL
            // when nothing is stored.
            playlistMode = Playlist.Mode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name()));
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.mode;
            } else if (audioService != null) {
                playlistMode = audioService.getPlaylistMode();
            } else {
                playlistMode = Playlist.Mode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Switching to SHUFFLE reorders the local playlist. The service's list is reordered only when
     * its order differs from the local one.
     */
    private void setPlaylistMode(Playlist.Mode playlistMode, String toastText) {
        if (playlist != null) {
            playlist.mode = playlistMode;
            if (playlistMode == Playlist.Mode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null) {
            audioServicePlaylist.mode = playlistMode;

            //  Shuffle the service's playlist too, unless it already matches the local one.
            if (playlistMode == Playlist.Mode.SHUFFLE && (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(playlistMode);

        //  Save the current mode in the preferences
        SharedPreferences prefs = getSharedPreferences("com.renmevia.almuslim.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", playlistMode.name());
                prefsEditor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only changes its tint to the active color.
     */
    private void updateShuffleIndicator(Playlist.Mode playlistMode) {
        ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleImageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleImageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImageButton.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // NO_POSITION (-1) is returned when no row is fully visible; it is stored as 0 so
            // scrollToPosition gets a valid index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // The above contains the first completely visible view,
            // so save it here indicating the scroll position.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state and the current index are saved with the scroll
                        // position; the index is -1 when no track is current.
                        ed.putString("playerState", playlist.state.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }
    /**
     * The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, handled in
     * PlaylistManagerReceiver; PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.renmevia.almuslim.Audio220794.PlaylistManager.action.LOAD", null, this, Audio220794_PlaylistManager.class);
        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.FILENAME", "Audio220794_playlist.json");
        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }
    /**
     * An empty playlist with the current modes is handed to the manager through
     * setCurrentPlaylist. The manager fills it from the four resource arrays and reports back with
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renmevia.almuslim.Audio220794.PlaylistManager.action.EXPAND", null, getApplicationContext(), com.renmevia.almuslim.Audio220794_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio220794/playlist_699373_631726_220794";
        playlistExpander.type = Playlist.Type.AUTOMATIC;
        playlistExpander.mode = getPlaylistMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();

        Playlist newPlaylist = playlistExpander.build();
        com.renmevia.almuslim.Audio220794_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.FILES_RES_ID", com.renmevia.almuslim.R.array.Audio220794_track_files);
        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.TITLES_RES_ID", com.renmevia.almuslim.R.array.Audio220794_track_titles);
        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.renmevia.almuslim.R.array.Audio220794_track_descriptions);
        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.renmevia.almuslim.R.array.Audio220794_track_types);
        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.FILENAME", "Audio220794_playlist.json");
        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        //  Show the refresh action view...
        showRefreshAction();
    }

    /**
     * The playlist is passed to the manager through its static current playlist, not through the
     * intent.
     */
    void savePlaylist() {
        Intent intent = new Intent("com.renmevia.almuslim.Audio220794.PlaylistManager.action.SAVE", null, this, com.renmevia.almuslim.Audio220794_PlaylistManager.class);
        intent.putExtra("com.renmevia.almuslim.PlaylistManager.extra.FILENAME", "Audio220794_playlist.json");
        com.renmevia.almuslim.Audio220794_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before the menu exists, startProgressWhenReady remembers the request, and
     * onCreateOptionsMenu starts the progress once the refresh item is found.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            //  The menu is not created yet; show the progress once it is.
            startProgressWhenReady = true;
        }
    }

    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    AudioItem pendingTrack;
    volatile String lastBadHtml;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        //  Specify some parameters of the dialog before it is shown...
        super.onPrepareDialog(id, dialog);

        // Dialog 2 shows the track info and dialog 3 is the wait dialog. Dialog 3 starts the
        // lookup here, and its result removes dialog 3 and shows dialog 2.
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    // set up TextView contents for Dialog here
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    //  set visibility for the artist row here...
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // An empty field hides its heading, divider and text so no blank row is left;
                    // the same pattern follows for album, year, shoutcast and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    //  set visibility for the album row here...
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    //  set visibility for the year row here...
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    //  set visibility for the shoutcast row here...
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    //  set visibility for the description row here...
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so the scroll runs after the new text is laid
                                        // out; before layout the ScrollView has no content height
                                        // to scroll into.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // Without a pending track, the info dialog shows the no-title text.
                if (pendingTrack != null) {
                    if (pendingTrack.trackType.isLiveStream()) {
                        //
                        //  The track is a live stream, get the stream status using AsyncTask
                        //
                        if (hasNewHtml(pendingTrack.uri)) {
                            // Captured because pendingTrack is cleared or replaced before the
                            // callback runs.
                            TrackCallback callback = new TrackCallback(new Audio220794$16(this, pendingTrack));
                            // trackInfoTask holds the running lookup so that cancelling dialog 3
                            // or destroying the activity can cancel it.
                            trackInfoTask = callback;
                            callback.execute(pendingTrack.uri);
                        } else {
                            showTrackInfo(pendingTrack, ResolvedTrack.empty());
                        }
                    } else {
                        //
                        //  The track is *Not* a live stream, get the track info using AsyncTask
                        //
                        final AudioItem playlistItemToShow = pendingTrack;
                        TrackInfoTask.Listener listener = new Audio220794$17(this, playlistItemToShow);

                        if (playlistItemToShow.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                //  Open the asset, prefixed with the playlist's folder if there is one
                                String assetTrackName = playlistItemToShow.uri;
                                // A playlist folder is prefixed to the asset name; for example,
                                // folder "audio" and uri "a.mp3" open "audio/a.mp3".
                                // The playlist is null while a recreated screen waits for it to load.
                                String folder = playlist != null ? playlist.folder : "";
                                if (folder != null && !"".equals(folder)) {
                                    assetTrackName = folder + "/" + assetTrackName;
                                }
                                // openFd throws IOException when the asset is absent or stored
                                // compressed. The catch then shows the item's own title and
                                // description.
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(assetTrackName);
                                assetTask.execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Audio220794$18(this, playlistItemToShow));
                                }
                            }
                        } else {
                            //
                            //  The track represented by pendingTrack is a simple URL
                            //
                            UrlTrackInfoTask urlTask = new UrlTrackInfoTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(pendingTrack.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio220794$19(this));
                }
                break;
            }
            default: break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                // Get the layout inflater
                LayoutInflater inflater = LayoutInflater.from(this);
                // Pass null as the parent view because its going in the dialog layout
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int id) {
                                  // Both closing paths clear the flag so the dialog is not
                                  // reopened after recreation.
                                  showingTrackInfo = false;
                              }
                          }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }
                        ).create();
                break;
            case 3:
                ProgressDialog waitDialog = new ProgressDialog(this);
                dialog = waitDialog;
                waitDialog.setMessage(getString(R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling drops the lookup so its result does not open the info dialog
                        // afterwards.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    //  False for the stream whose status page could not be read last time.
    private boolean hasNewHtml(String websiteString) {
        return websiteString != null &&
                !websiteString.equals(lastBadHtml);
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            //  Add the items here...
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // The group ids added here (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track
                // info) must match the cases in onContextItemSelected. The item id is the row
                // position.
                contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only on devices whose TelephonyManager reports a phone
            // type; the other sound types do not depend on this.
            if (showRingtoneMenu && isPhone()) {
                contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent = null;
        boolean handled = false;
        // Context items carry the playlist position as their item id and the action as their group
        // id. A position of INVALID_POSITION (-1) goes straight to the superclass.
        int position = item.getItemId();
        if (position != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case 1: {
                    if (showRingtoneMenu) {
                        // Setting a sound needs two grants, in this order: system settings write
                        // access first, then storage permission. Without settings access the
                        // settings screen opens first, and onActivityResult continues with the
                        // storage step using the pending values.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                }
                case 2: {
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                }
                case 3: {
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                }
                case 4: {
                    if (showShareMenu) {
                        //   Format text to share
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getNowPlayingLabel(audioItem);

                                String shareText;
                                if (nowPlaying.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                } else {
                                    shareText = nowPlaying;
                                }

                                //  Create an intent to share text
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.trackType.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        // Downloads are offered only for downloadable, non-live items. Without a
                        // bound cache service the request goes through an intent to
                        // AudioCacheService.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            //  Download and Play...
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                intent = new Intent("com.renmevia.almuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmevia.almuslim.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renmevia.almuslim.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            //  Just download...
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                intent = new Intent("com.renmevia.almuslim.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmevia.almuslim.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renmevia.almuslim.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without it the item is ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            //  Cancel download...
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 15: {
                    playTrack(position);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    //  Pause the selected track if it is the service's current track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnStart(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    //  Stop the selected track if it is the service's current track.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setResumeOnStart(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    //  Reset the position of the selected item...
                    boolean updatePlaylistRenderer = false;
                    if (audioService != null && playlist != null) {
                        // For the playing track, the service seeks to 0 and the cached position is
                        // cleared. For other tracks only the cached position is reset, which needs
                        // the cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setResumeOnStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getTrackKey(position), 0);
                            }
                            updatePlaylistRenderer = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getTrackKey(position), 0);
                            updatePlaylistRenderer = true;
                        }

                        if (updatePlaylistRenderer) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    //  Delete Cache Item at Position
                    if (playlist != null) {
                        AudioItem removeItem = playlist.getItem(position);
                        if (removeItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteDownload(removeItem.uri);
                            } else {
                                intent = new Intent("com.renmevia.almuslim.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renmevia.almuslim.extra.FROM_URI", removeItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The index is moved even when the service is not bound. The service is started only when both
     * the adapter item and the service exist.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            //  Hand the playlist loaded here to the service before playing.
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setResumeOnStart(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renmevia.almuslim.extra.TRACK_INDEX", position);
            startService(intent);

            // Bind the service if needed
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The label has the form "title (album, artist, year)" and lists only the parts present. For
     * example, title Dawn with album A and artist B gives "Dawn (A, B)". A shareable uri is
     * appended after a space. Without a title only the uri is used, with no metadata. The result
     * is always wrapped in listening_to, even when empty.
     */
    private String getNowPlayingLabel(AudioItem audioItem) {
        String label = "";
        if (audioItem != null) {
            if (audioItem.title != null && audioItem.title.length() > 0) {
                //  Append the album, artist and year when any of them is available...
                label = audioItem.title;
                String metadata = "";
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    if (hasAlbum) {
                        metadata += album;

                        if (hasArtist) {
                            metadata += ", " + artist;
                        }
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasArtist) {
                        metadata += artist;

                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }
                    metadata = " (" + metadata + ")";

                    label += metadata;
                }

                boolean hasExtra = audioItem.isShareableUrl();
                if (hasExtra) {
                    if (label.length() > 0) {
                        label += " ";
                    }
                    label += audioItem.uri;
                }
            } else {
                //  No title available for audioItem, use its uri...
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    label = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, label);
    }

    private void setCurrentTime(String elapsedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    //  Blinks the elapsed time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The loop reposts itself every 1000 ms while the service is playing, and stops when the
     * service pauses or stops or when seekBar is nulled.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int iPosition = audioService.getCurrentPosition();
                    if (iPosition != -1) {
                        seekBar.setProgress(iPosition);
                        setCurrentTime(TimeFormatter.format(iPosition));
                    } else {
                        seekBar.setProgress(iPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    void showTrackInfo(AudioItem audioItem, ResolvedTrack track) {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String newLine = System.getProperty("line.separator");
                    // A track that is ResolvedTrack.empty() by reference gets only the item title
                    // and no status lines.
                    if (track != null && track != ResolvedTrack.empty()) {
                        if (track.getSongTitle().length() > 0) {
                            // The song title follows the stream title after a blank line, for
                            // example "Radio", blank line, "Song".
                            trackInfoTitle = audioItem.title + newLine + newLine + track.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero streamStatus counts as online. Five lines follow: status,
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (track.streamStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newLine +
                                getString(R.string.metadata_current_listeners, track.currentListeners, track.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, track.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, track.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, track.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Freshly fetched stream info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    //  Show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace the text instead of queueing several
     * toasts.
     */
    void showToast(String toastString) {
        if (toastString != null && toastString.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastString);
                toast.show();
            }
        }
    }

    private void updatePlayPauseButtons(boolean trackIsPlaying) {
        // Pause is shown only while the service is playing this activity's playlist.
        trackIsPlaying = trackIsPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (trackIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (trackIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private int lastRotation = -1;

    @Override
    public final void onTrackClicked(int position) {
        // Negative positions such as NO_POSITION (-1) from a row that is being removed are
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchTitleTextColor) {
        // -1 means no swatch color, so a swatch that is exactly opaque white (0xFFFFFFFF, which is
        // -1 as an int) is treated as absent.
        if (swatchPrimaryColor != -1) {
            toolbarColor = swatchPrimaryColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        //  Apply title text color from palette...
        applyToolbarColors(swatchTitleTextColor);
    }

    private void applyToolbarColors(int primaryColor) {
        // -1 takes the active color from the toolbar theme. If that attribute resolves to 0, the
        // current color is kept.
        if (primaryColor == -1) {
            //  No color given, take it from the toolbar theme...
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemeWrapper(this, themeId));
            }
        } else {
            activeIconColor = primaryColor;
        }

        //  Derive the inactive color from the toolbar theme...
        inactiveIconColor = activeIconColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveIconColor = ThemeUtils.getDimmedIconColor(ThemeUtils.getThemeWrapper(this, themeId), activeIconColor);
        }

        //  Set colors for the music_controls
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeIconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeIconColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // Indicators get the dimmed color here. updateShuffleIndicator and
            // updateRepeatIndicator switch them to the active color for the on modes.
            shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeIconColor);
        }
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists only from API 23. On older devices there is no runtime
        // check, so write access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhone() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone. Only an explicit PHONE_TYPE_NONE hides
        // ringtone setting.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private String getTypeName(int ringtoneType) {
        String typeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // Only the three RingtoneManager types used by this screen have a label. Any other
                // value throws, so callers must map the menu group first.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * The checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone for the ringtone type. Each failure shows a toast and returns
     * before the service is started.
     */
    private void safeSetRingtone(int position, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renmevia.almuslim.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.renmevia.almuslim.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renmevia.almuslim.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * The ringtoneType here is the context-menu group (1 ringtone, 2 notification, 3 alarm), not a
     * RingtoneManager constant. The same number is also used as the permission request code, and
     * onRequestPermissionsResult maps it back to a RingtoneManager type.
     */
    private void requestStoragePermission(int ringtoneType, int position) {
        pendingPermRequest = ringtoneType;
        pendingPermArg = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending group is used as the request code so that
                                // onRequestPermissionsResult can tell ringtone, notification and
                                // alarm apart after the rationale dialog.
                                ActivityCompat.requestPermissions(Audio220794.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermArg = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), buttonListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            switch (ringtoneType) {
                case 1: {
                    //  Set a ringtone
                    safeSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    //  Set a notification sound
                    safeSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    //  Set an alarm sound
                    safeSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // Permission is already granted, so the sound is set at once, and no permission result
            // will arrive to clear the pending values.
            pendingPermRequest = -1;
            pendingPermArg = -1;
        }
    }

    private void requestSettingsPermission(int ringtoneType, int position) {
        pendingPermRequest = ringtoneType;
        pendingPermArg = position;
        DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renmevia.almuslim"));
                        // The package URI opens this application's own write-settings page;
                        // request code 50 must match the check in onActivityResult.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermArg = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermArg = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), buttonListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes only from requestSettingsPermission. resultCode is not consulted;
        // canWriteSettings is checked again, and the storage step runs only if both pending values
        // are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermRequest != -1 && pendingPermArg != -1) {
                    requestStoragePermission(pendingPermRequest, pendingPermArg);
                }
            } else {
                pendingPermRequest = -1;
                pendingPermArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty grantResults array means the request was interrupted; in that case no
                // sound is set.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    safeSetRingtone(pendingPermArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    safeSetRingtone(pendingPermArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    safeSetRingtone(pendingPermArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared for every request code, including the ones passed on to the
        // superclass, so a later permission result cannot reuse a stale position.
        pendingPermRequest = -1;
        pendingPermArg = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves the positive and negative buttons; it tells them apart by the
        // which argument.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    //  Hands the loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.reset();
                // Both callers assign the playlist field to loadedPlaylist before calling, so this
                // compares the service's list with the loaded one.
                if (!audioPlaylist.contentEquals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int currentPlaylistIndex = audioPlaylist.getCurrentIndex();
                    // The service's index is kept when it still points at the item the service is
                    // playing. Otherwise the item is searched for in the loaded list, first by
                    // item and then by uri. When nothing matches, the loaded list keeps its own
                    // index.
                    if (currentPlaylistIndex == -1 || !AudioItem.areSameTrack(audioPlaylist.getItem(currentPlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null) {
                            currentPlaylistIndex = loadedPlaylist.indexOf(currentServiceItem);
                            if (currentPlaylistIndex == -1) {
                                //  Fall back to matching the track by its uri
                                currentPlaylistIndex = loadedPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        } else {
                            currentPlaylistIndex = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(currentPlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(currentPlaylistIndex);
                    }
                }
                // The playback state is copied from the service so the list rows show what the
                // service is actually doing.
                loadedPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.resumePosition = 0;
        }
    }

    private boolean isCachedFileAvailable(String uri) {
        // A cache file counts as available only if the cache service is bound, the uri is
        // non-empty and the file exists on disk.
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getFilePath(uri)).exists();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // The track index sent is the playlist's current index, which may be -1. It is 0 only when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                //  Hand the playlist loaded here to the service before playing.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;

                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renmevia.almuslim.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renmevia.almuslim.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist, it moves to the previous track. Otherwise
            // only the local index moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.Trigger.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.Mode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.Mode.SEQUENTIAL) {
                setPlaylistMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF: {
                    //  Repeat the current track...
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    //  Repeat all tracks...
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    //  Turn repeat mode off...
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renmevia.almuslim.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renmevia.almuslim.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares the
                // service's list with the previous local playlist. Only then does the service get
                // the new object.
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                //  Keep the modes from the preferences for the loaded playlist...
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.Mode savedPlaylistMode = getPlaylistMode();

                Playlist loadedPlaylist = com.renmevia.almuslim.Audio220794_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.mode = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    //  Update shuffle and repeat modes based on saved preferences.
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded playlist is written straight back with the current modes.
                    // The expanded path does not do this, because expandPlaylist asks the manager
                    // to save after expanding.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    //  Reset the seek bar...
                    updateSeekBar();
                    if (blinkTimer != null && audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the playlist is rebuilt from the track
                // resources.
                expandPlaylist();
            } else if ("com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                //  Keep the modes from the preferences for the expanded playlist...
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.Mode savedPlaylistMode = getPlaylistMode();

                Playlist loadedPlaylist = com.renmevia.almuslim.Audio220794_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.mode = savedPlaylistMode;

                    syncServicePlaylist(playlist);

                    setupAdapter();

                    //  Update shuffle and repeat modes based on saved preferences.
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();
            } else if (!"com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renmevia.almuslim.Audio220794.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.renmevia.almuslim.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status string that is not a PlaylistStatus constant.
                    // Only ERROR_EXPANDING has an effect: it stops the refresh progress.
                    PlaylistStatus statusCode = PlaylistStatus.valueOf(statusString);
                    switch (statusCode) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //  Only react while the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.renmevia.almuslim.broadcast.STATE_CHANGED".equals(action)) {
                //  The service sends the updated state so we do not query the service every time we receive an intent.
                String playbackStateString = intent.getStringExtra("com.renmevia.almuslim.extra.STATE");
                intent.getIntExtra("com.renmevia.almuslim.extra.PLAYER_TYPE", 0);

                // The STATE extra must be present and must name a PlaybackState constant; valueOf
                // throws for null or unknown names.
                switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            //  Stop blinking
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && currentTimeView != null) {
                            //  Stop blinking
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // When playback stops, the title is cleared unless it already shows the
                        // no-track text.
                        if (statusText != null && !statusText.equals(Audio220794.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            //  Stop blinking
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Every state change redraws all rows so the per-track play state icons follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renmevia.almuslim.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renmevia.almuslim.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.renmevia.almuslim.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songName = intent.getStringExtra("com.renmevia.almuslim.extra.NOW_PLAYING_TEXT");
                if (songName == null || songName.length() == 0) {
                    songName = Audio220794.this.getString(R.string.no_track);
                } else {
                    // A new now-playing text that arrives after playback has stopped blanks the
                    // title instead of showing a track that is no longer playing.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(Audio220794.this.getString(R.string.no_track))) {
                        songName = "";
                    }
                }
                setTrackTitle(songName);
            } else if (!"com.renmevia.almuslim.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renmevia.almuslim.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.renmevia.almuslim.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    //  Brings the cache items' download and playback states in line with the playlist and the service.
    final class CacheSyncTask extends AsyncTask {
        Audio220794 activity;

        @Override
        protected final Object doInBackground(Object[] unused) {
            boolean metadataChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean storageReady = NetworkUtils.isStorageReady();
                final boolean autoDownloadAllowed = NetworkUtils.isAutoDownloadAllowed();
                if (activity.audioService != null) {
                    boolean audioServiceHasList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in for the current
                    // one, so no row counts as current.
                    AudioItem servicePlaylistItem = audioServiceHasList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // The loop stops early when the task is cancelled, which onStop does.
                    for (int trackIndex = 0; (trackIndex < trackCount) && (!isCancelled()); trackIndex++) {
                        AudioItem playlistItem = activity.playlist.getItem(trackIndex);
                        if (playlistItem != null) {
                            String cacheKey = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.isSameTrack(servicePlaylistItem);
                            if (activity.cacheService.hasItem(cacheKey)) {
                                CacheItem cacheItem = activity.cacheService.getItem(cacheKey);
                                //  Make sure the item is not marked as downloaded if there is no file on disk...
                                if (cacheItem.downloaded && !(storageReady && activity.isCachedFileAvailable(cacheKey))) {
                                    activity.cacheService.setDownloaded(cacheKey, false);
                                    metadataChanged = true;
                                }

                                CacheItem.Status cacheItemStatus = cacheItem.status;
                                // Queued items start downloading only while auto-download is
                                // allowed.
                                if (autoDownloadAllowed && cacheItemStatus == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((cacheItemStatus == CacheItem.Status.PLAYING || cacheItemStatus == CacheItem.Status.STREAMING)
                                        && (!audioServiceHasList || !isCurrentItem)) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.Status.STOPPED);
                                    metadataChanged = true;
                                }
                            }

                            //  Mirror the service's state on its current item
                            if (audioServiceHasList && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.Status.STREAMING);
                                        metadataChanged = true;
                                    } else {
                                        activity.cacheService.setStatus(cacheKey, CacheItem.Status.PLAYING);
                                        metadataChanged = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(cacheKey, CacheItem.Status.PAUSED);
                                    metadataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.hasItem(fromUri) && activity.cacheService.getItem(fromUri).downloaded
                                    && !(storageReady && activity.isCachedFileAvailable(fromUri))) {
                                activity.cacheService.setDownloaded(fromUri, false);
                                metadataChanged = true;
                            }
                        }
                    }
                }
            }
            return metadataChanged;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean updated = (Boolean) obj;
            // Rows are redrawn only when some cache status changed and the task was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                //  If any of the track statuses changed, the adapter needs to be updated here...
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                //  The service is playing this playlist, so
                //  activate the seek bar, set the current progress and set the listener.
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so position broadcasts and user
                    // drags use the same unit.
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int iPosition = audioService.getCurrentPosition();
                    if (iPosition != -1) {
                        seekBar.setProgress(iPosition);
                        setCurrentTime(TimeFormatter.format(iPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int iDuration = audioService.getDuration();
                    if (iDuration != -1) {
                        setTotalTime(TimeFormatter.format(iDuration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // This starts the position loop; each call while playing posts another run of
                    // it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBarChanged, int progress, boolean fromUser) {
                                // Only user drags seek. Progress set by the position loop or by
                                // broadcasts does not move playback.
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlayingPlaylist()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormatter.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        }
                );

                //  Update the playPause button according to the state of the audio service
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                //  The service is not bound or is not playing this playlist, so
                //  disable the seek bar...
                seekBar.setEnabled(false);
            }
        }
    }
}
