/*
 * Keeps one process-wide object that tracks the Cast session, loads live channels or VOD and
 * program streams on the receiver, and reports the last watched position to the playback and
 * recording services. setCastContext must run first: it obtains the shared CastContext, builds
 * baseUrl and registers one session listener. The listener's callbacks fill or clear the static
 * device fields and notify the registered OnAppConnectedEventListener. Each loadRemoteMedia stops
 * the receiver's current media, swaps in its own status callback and progress listener through
 * listenTo, and loads a MediaInfo whose custom data carries the activation code and baseUrl.
 * Progress and status updates write lastKnownPosition, and updatePosition sends it to the service
 * that lastVideoType selects, then clears it.
 */
package tv.accedo.tve.viaccessorca;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.google.common.base.Objects;

import hu.sydator.commons.logging.L;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.activity.ExpandedControlsActivity;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.PlaybackService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.Result;
import tv.accedo.tve.viaccessorca.util.ModelUtils;

public final class CastSessionManager {

    private Context origContext;

    /**
     * Created lazily by getInstance and reused for the rest of the process.
     */
    private static CastSessionManager single_instance = null;
    private CastContext mCastContext;

    /**
     * These three statics are filled on connect and emptied on disconnect; deviceActivationCode is
     * what goes out as "deviceId" in each load's custom data.
     */
    public static String deviceId="";
    public static String deviceName="";
    public static String deviceActivationCode = "";
    /**
     * Milliseconds. It is written by the progress listener and by storePosition, and reset to 0 at
     * each load and after updatePosition has reported it.
     */
    long lastKnownPosition = 0;

    private OnAppConnectedEventListener mListener;

    /**
     * Stays null until the first setCastContext, which uses that null to register the session
     * listener exactly once.
     */
    private SessionManagerListener<CastSession> mSessionManagerListener = null;
    /**
     * Assigned only by the asset/program load and nulled on session end; storePosition and
     * isChromecastLoaded read it. The channel load keeps its client in a local variable of the
     * same name, so this field keeps its earlier value.
     */
    private RemoteMediaClient remoteMediaClient = null;
    /**
     * The client and callback last registered by listenTo, kept so the next load can unregister
     * them from the right client.
     */
    private RemoteMediaClient mListenerClient = null;
    private RemoteMediaClient.Callback mStatusCallback = null;
    /**
     * One listener instance shared by every load, so removing it from the previous client detaches
     * exactly what was added.
     */
    private final RemoteMediaClient.ProgressListener mProgressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            lastKnownPosition = progressMs;
            Log.v("Chromecast", "castUpdateLastPosition position: " + progressMs);
        }
    };
    /**
     * Set by updatePlayPosition; in this class it is only logged by the asset load.
     */
    public long position = 0;
    public boolean isFromPlayer = false;
    /**
     * Built in setCastContext as the configured base URL, then the backend schema, then "/".
     */
    public String baseUrl = "";

    /**
     * "VOD", "PROGRAM" or empty. It selects the service in updatePosition, and an empty value (set
     * by the channel load) keeps live positions from being stored or reported.
     */
    public String lastVideoType = "";
    OrcaAsset lastAsset;
    Program lastProgram;
    String lastProgramId;
    String lastRecordingId;

    /**
     * Refreshed from the EPG cache each time a program's subtitle is resolved.
     */
    private List<Channel> mChannels;
    private EpgService mEpgService;

    // A static method to get instance of singleton class
    public static CastSessionManager getInstance() {
        if (single_instance == null) {
            single_instance = new CastSessionManager();
        }
        return single_instance;
    }

    private void fetchChannelListing() {
        // Assigns the cache's list reference, so whatever the cache holds at this moment is
        // searched.
        mChannels = EpgService.allChannelsCache;
    }

    /**
     * Drops the status callback and the progress listener of the previous load and listens to this
     * load's client, so that each load leaves one of each.
     */
    private void listenTo(RemoteMediaClient client, RemoteMediaClient.Callback statusCallback) {
        // On the first load there is nothing registered yet, so nothing is dropped.
        if (mListenerClient != null) {
            mListenerClient.unregisterCallback(mStatusCallback);
            mListenerClient.removeProgressListener(mProgressListener);
        }
        mListenerClient = client;
        mStatusCallback = statusCallback;
        client.registerCallback(statusCallback);
        // Progress is delivered about once every 1000 ms while media plays.
        client.addProgressListener(mProgressListener, 1000L);
    }

    private CastSessionManager() {
    }

    /**
     * Context and baseUrl are refreshed on every call, but the null check keeps a second call from
     * adding the session listener again.
     */
    public void setCastContext(final Context context) {
        Log.v("Chromecast", "SETUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUUP");
        origContext = context;
        mCastContext = CastContext.getSharedInstance(origContext);
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        baseUrl = configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema() + "/";
        if (mSessionManagerListener == null) {
            setupCastListener();
            addSessionListener();
        }
    }

    public SessionManager getCastManager(){
        return mCastContext.getSessionManager();
    }

    /**
     * Returns null both when there is no session and when the current one is not connected.
     */
    public CastSession getCastSession(){
        CastSession castSession = mCastContext.getSessionManager().getCurrentCastSession();
        if (castSession != null && castSession.isConnected()) {
            return  mCastContext.getSessionManager().getCurrentCastSession();
        }
        return null;
    }

    public void setActivationCode(String deviceAC) {
        CastSessionManager.deviceActivationCode = deviceAC;
    }

    /**
     * Holds a single listener; a later registration replaces the earlier one.
     */
    public void registerOnAppConnectedEventListener(OnAppConnectedEventListener listener) {
        this.mListener = listener;
    }

    public void addSessionListener() {
        mCastContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    public void removeSessionListener() {
        mCastContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
    }

    /**
     * Maps each session start or resume to a connect and each end or failure to a disconnect.
     * Every callback, including the intermediate ones, ends by flushing any pending position
     * through updatePosition.
     */
    private void setupCastListener() {
        mSessionManagerListener = new SessionManagerListener<CastSession>() {
            @Override
            public void onSessionEnded(CastSession session, int error) {
                onApplicationDisconnected();
                // The position is flushed while remoteMediaClient still points at the ending
                // session's client, before it is cleared below.
                updatePosition();
                // The ended session's client no longer counts as loaded (isChromecastLoaded).
                remoteMediaClient = null;
            }


            @Override
            public void onSessionResumed(CastSession session, boolean wasSuspended) {
                onApplicationConnected(session);
                updatePosition();
            }

            @Override
            public void onSessionResumeFailed(CastSession session, int error) {
                onApplicationDisconnected();
                updatePosition();
            }

            @Override
            public void onSessionStarted(CastSession session, String sessionId) {
                onApplicationConnected(session);
                updatePosition();
            }

            @Override
            public void onSessionStartFailed(CastSession session, int error) {
                onApplicationDisconnected();
                updatePosition();
            }

            @Override
            public void onSessionStarting(CastSession session) {
                Log.v("Chromecast", "onSessionStarting");
                updatePosition();
            }

            @Override
            public void onSessionEnding(CastSession session) {
                Log.v("Chromecast", "onSessionEnding");
                updatePosition();
            }

            @Override
            public void onSessionResuming(CastSession session, String sessionId) {
                Log.v("Chromecast", "onSessionResuming");
                updatePosition();
            }

            @Override
            public void onSessionSuspended(CastSession session, int reason) {
                Log.v("Chromecast", "onSessionSuspended");
                updatePosition();
            }

            private void onApplicationConnected(CastSession castSession) {
                // The parameter is replaced by getCastSession, which yields null unless the
                // session is connected, so the device fields change only for a connected device;
                // an id "X" gives deviceName "ChromeCast_X".
                castSession = CastSessionManager.getInstance().getCastSession();
                if(castSession != null && castSession.getCastDevice() != null) {
                    deviceName = "ChromeCast_" + castSession.getCastDevice().getDeviceId();
                    deviceId = castSession.getCastDevice().getDeviceId();
                }
                Log.v("Chromecast", "onApplicationConnected device_id: " + deviceId);
                Log.v("Chromecast", "onApplicationConnected device_model: "
                        + (castSession != null && castSession.getCastDevice() != null
                        ? castSession.getCastDevice().getModelName() : null));


                final CastSessionManager castSessionManager = CastSessionManager.getInstance();

                if (castSessionManager.mListener != null) {
                        castSessionManager.mListener.onAppConnectedEvent();
                }
            }

            // Clears the activation code too, so later loads send an empty "deviceId" until
            // setActivationCode is called again.
            private void onApplicationDisconnected() {
                Log.v("Chromecast", "onApplicationDisconnected device_id: " + deviceId);
                deviceName="";
                deviceId="";
                deviceActivationCode = "";

                final CastSessionManager castSessionManager = CastSessionManager.getInstance();
                if (castSessionManager.mListener != null) {
                    castSessionManager.mListener.onAppDisconnectedEvent();
                }
            }
        };
    }

    /**
     * updatePosition runs before the reset so the previous item's position is reported first.
     * Clearing lastVideoType then keeps live channel positions from being stored or reported.
     */
    public void loadRemoteMedia(Channel channel, String mrl, boolean autoPlay, int prLevel) {
        updatePosition();
        lastKnownPosition = 0;
        lastVideoType = "";
        lastAsset = null;
        lastProgramId = null;
        lastRecordingId = null;
        // The tracking state is already reset even when no connected session lets the load go
        // ahead.
        final CastSession castSession = getCastSession();
        if (castSession == null) {
            return;
        }
        final RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        listenTo(remoteMediaClient, new RemoteMediaClient.Callback() {
            /** The controls open when this load first plays, not on each later status update. */
            private boolean controlsOpened;

            @Override
            public void onStatusUpdated() {
                if (remoteMediaClient != null) {
                    MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                    if (mediaStatus != null) {
                        Log.v("Chromecast", "Status: " + mediaStatus.toString() + ", state: " + mediaStatus.getPlayerState() + ", reason: " + mediaStatus.getIdleReason());
                    }
                    // controlsOpened makes only the first PLAYING status open
                    // ExpandedControlsActivity; later PLAYING updates leave it alone.
                    if(!controlsOpened && mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                        controlsOpened = true;
                        Intent intent = new Intent(origContext, ExpandedControlsActivity.class);
                        origContext.startActivity(intent);
                    }
                } else {
                    Log.v("Chromecast", "NO MEDIA CLIENTTTTTTTTTTTTTTTTTTTTTTTTTT");
                }
                // storePosition reads the remoteMediaClient field, not this load's local client.
                storePosition();
            }
        });

        // The current receiver media is stopped before the new load is issued.
        remoteMediaClient.stop();

        final MediaLoadOptions mediaLoadOptions =
                new MediaLoadOptions.Builder().setAutoplay(autoPlay).build();
        remoteMediaClient.load(buildMediaInfo(channel, mrl, prLevel), mediaLoadOptions);
    }

    /**
     * lastVideoType, lastAsset and lastProgram are set only later, in buildMediaInfo, so the
     * updatePosition call at the top still reports the previous item.
     */
    public void loadRemoteMedia(OrcaAsset asset, String mrl, long plistPosition, boolean autoPlay, Program program, String rRecordingId, String rProgramId) {
        updatePosition();
        lastKnownPosition = 0;
        lastProgramId = rProgramId;
        lastRecordingId = rRecordingId;
        final CastSession castSession = getCastSession();
        if (castSession == null) {
            return;
        }
        remoteMediaClient = castSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return;
        }
        Log.v("Chromecast", "loadRemoteMedia position: " + plistPosition + ", saved position: " + position);

        final RemoteMediaClient.Callback remCallback = new RemoteMediaClient.Callback() {
            /** The controls open when this load first plays, not on each later status update. */
            private boolean controlsOpened;

            @Override
            public void onStatusUpdated() {
                if (remoteMediaClient != null) {
                    MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
                    if (mediaStatus != null) {
                        Log.v("Chromecast", "Status: " + mediaStatus.toString() + ", state: " + mediaStatus.getPlayerState() + ", reason: " + mediaStatus.getIdleReason());
                    }
                    if(!controlsOpened && mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                        controlsOpened = true;
                        Intent intent = new Intent(origContext, ExpandedControlsActivity.class);
                        origContext.startActivity(intent);
                    }
                } else {
                    Log.v("Chromecast", "NO MEDIA CLIENTTTTTTTTTTTTTTTTTTTTTTTTTT");
                }
                storePosition();
            }
        };
        // Registering before stop and load lets the callback see the status changes those calls
        // cause.
        listenTo(remoteMediaClient, remCallback);

        remoteMediaClient.stop();

        final MediaLoadOptions mediaLoadOptions =
                new MediaLoadOptions.Builder().setAutoplay(autoPlay).setPlayPosition(plistPosition).build();
        remoteMediaClient.load(buildMediaInfo(asset, program, mrl), mediaLoadOptions);
        // Reached only after a load is issued; the early returns leave isFromPlayer as it was.
        isFromPlayer = false;
    }

    /**
     * A non-null asset wins; otherwise program must be non-null. Besides building the MediaInfo,
     * this records lastAsset or lastProgram and lastVideoType, which updatePosition relies on.
     */
    private MediaInfo buildMediaInfo(OrcaAsset asset, Program program, String mrl) {
        String imageUrl = "";
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        if (asset != null) {
            lastAsset = asset;
            lastProgram = null;
            String thumbnail = "";
            thumbnail = asset.getThumbnail();
            Resource assetImage = null;
            assetImage = ModelUtils.getResource(asset.getImages(), thumbnail);
            if (assetImage != null) {
                imageUrl = assetImage.getUrl();
            }
            Log.v("Chromecast", "onResume imageUrl: " + imageUrl);
            lastVideoType = "VOD";
        } else {
            lastProgram = program;
            lastAsset = null;
            String thumbnail = "";
            thumbnail = program.getThumbnail();
            Resource programImage = null;
            programImage = ModelUtils.getResource(program.getImages(), thumbnail);
            if (programImage != null) {
                imageUrl = programImage.getUrl();
            }
            Log.v("Chromecast", "onResume imageUrl: " + imageUrl);
            lastVideoType = "PROGRAM";
        }

        String title = asset != null ? asset.getTitle() : program.getTitle();

        String subtitle = "";
        if (asset != null) {
            subtitle = asset.getDescription();
        } else {
            fetchChannelListing();
            // getChannelForChannelId falls back to the first channel, so when no channel matches
            // the subtitle names the first channel in the cache.
            Channel channel = getChannelForChannelId(mChannels, program.getChannelExternalId().toString());
            if (channel != null) {
                subtitle = channel.getName();
            }
        }

        movieMetadata.putString(MediaMetadata.KEY_TITLE, title);
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        // imageUrl stays empty when no matching image resource exists, and the WebImage is built
        // from it anyway.
        movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));

        Log.v("Chromecast", "buildMediaInfo Asset MRL: " + mrl );

        JSONObject customData = new JSONObject();
        try {
            customData.put("deviceId", deviceActivationCode);
            customData.put("baseUrl", baseUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaInfo.Builder mediaInfoBuilder =
                new MediaInfo.Builder(mrl);

        mediaInfoBuilder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED);
        if (mrl.indexOf("m3u8") > 0) {
            mediaInfoBuilder.setContentType("application/x-mpegurl");
        } else {
            mediaInfoBuilder.setContentType("application/dash+xml");
        }
        mediaInfoBuilder.setMetadata(movieMetadata);
        mediaInfoBuilder.setCustomData(customData);
        return mediaInfoBuilder.build();
    }


    /**
     * Live channels are always sent as a live DASH stream. Their custom data adds isLive, the
     * external channel id and prLevel beyond what VOD loads send.
     */
    private MediaInfo buildMediaInfo(Channel channel, String mrl, int prLevel) {
        String imageUrl = "";
        MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);

        imageUrl = channel.getLogo(origContext);

        String externalChannelId = channel.getExternalChannelId();
        String subtitle = channel.getDescription();

        movieMetadata.putString(MediaMetadata.KEY_TITLE, channel.getName());
        movieMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
        // Unlike the asset path, no image is added when the channel has no logo.
        if (imageUrl != null) {
            movieMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
        }

        Log.v("Chromecast", "buildMediaInfo Channel MRL: " + mrl );

        JSONObject customData = new JSONObject();
        try {
            customData.put("deviceId", deviceActivationCode);
            customData.put("isLive", true);
            customData.put("channelId", externalChannelId);
            customData.put("prLevel", prLevel);
            customData.put("baseUrl", baseUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MediaInfo mediaInfo= new MediaInfo.Builder(mrl)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE).setContentType("application/dash+xml").setMetadata(movieMetadata).setCustomData(customData)
                .build();

        return mediaInfo;
    }

    /**
     * Only logs; it does not change lastKnownPosition.
     */
    public void castUpdateLastPosition(long lastPosition) {
        Log.v("Chromecast", "castUpdateLastPosition position: " + lastPosition);
    }

    public void setOnScreenMessage(String message) {
        Log.v("Chromecast", "setOnScreenMessage message: " + message);
    }

    /**
     * True when the client field has a status whose player state is not UNKNOWN. That field is set
     * only by asset/program loads and cleared on session end, so the result is false after a
     * session ends.
     */
    public boolean isChromecastLoaded() {
        boolean loaded = false;

        if (remoteMediaClient != null) {
            MediaStatus status = remoteMediaClient.getMediaStatus();
            if (status != null && status.getPlayerState() != MediaStatus.PLAYER_STATE_UNKNOWN) {
                loaded = true;
            }

        }
        return loaded;
    }

    public void updatePlayPosition(long rPosition) {
        position = rPosition;
        Log.v("Chromecast", "updatePlayPosition position: " + position);
    }

    public boolean isFromPlayer() {
        return this.isFromPlayer;
    }

    /**
     * PLAYING or PAUSED stores the stream position, BUFFERING leaves everything as it is, and any
     * other state or a missing status flushes the pending position through updatePosition.
     */
    public void storePosition() {
        if (remoteMediaClient != null) {
            MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
            if (mediaStatus != null) {
                Log.v("Chromecast", "Status: " + mediaStatus.toString() + ", state: " + mediaStatus.getPlayerState() + ", reason: " + mediaStatus.getIdleReason());
                long pos = mediaStatus.getStreamPosition();
                switch(mediaStatus.getPlayerState())
                {
                    case MediaStatus.PLAYER_STATE_PLAYING:
                    case MediaStatus.PLAYER_STATE_PAUSED:
                    {
                        Log.v("Chromecast", "RemoteMediaClient: Playing or paused position: " + pos);
                        // pos > 0 keeps a zero from overwriting a real position, and the empty
                        // type after a channel load keeps live positions out.
                        if (pos > 0 && lastVideoType != "") {
                            lastKnownPosition = pos;
                        }
                        break;
                    }
                    case MediaStatus.PLAYER_STATE_BUFFERING:
                        break;
                    default:
                    {
                        updatePosition();
                        Log.v("Chromecast", "RemoteMediaClient: Not Playing");
                        break;
                    }
                }
            } else {
                updatePosition();
            }
        }
    }

    /**
     * Returns null for an empty list, the matching channel when one exists, and otherwise the
     * first channel. With ids [A, B, C], "B" gives B, "A" gives A through the default, and "Z"
     * gives A.
     */
    private Channel getChannelForChannelId(List<Channel> channels, String channelId) {

        /** Get a default channel, i.e. the first channel. */
        Channel defaultChannel;
        if (!channels.isEmpty()) {
            defaultChannel = channels.get(0);
        } else {
            return null;
        }
        int channelsCount = channels.size();


        /** Find a channel that matches with the specified channel id. */
        for (int i = 1; i < channelsCount; i++) {
            String externalId = channels.get(i).getExternalChannelId();
            if (Objects.equal(channelId, externalId)) {
                defaultChannel = channels.get(i);
                break;
            }
        }

        return defaultChannel;
    }

    /**
     * Does nothing when no position is pending. The formatted time is used only in the logs:
     * 3,725,000 ms gives 3725 s, so secs 5, mins 2, hours 1, logged as 01:02:05; hours wrap at 24.
     */
    public void updatePosition() {
        if( lastKnownPosition > 0) {
            long ms = lastKnownPosition % 1000;
            long secs = (lastKnownPosition / 1000) % 60;
            long mins = (lastKnownPosition / (1000 * 60)) % 60;
            long hours = (lastKnownPosition / (1000 * 60 * 60)) % 24;

            String time = String.format("%02d:%02d:%02d", hours, mins, secs);

            switch (lastVideoType) {
                case "VOD":
                    if (lastAsset != null) {
                        Log.v("Chromecast", "RemoteMediaClient: update vod " + lastAsset.getTitle() + " position " + time);
                        new PlaybackService().markPlaybackPosition(origContext, lastAsset.getExternalId(), lastKnownPosition);
                    }
                    break;
                case "PROGRAM":
                    if (lastProgram != null) {
                        NpvrService service = new NpvrService();
                        // A non-empty recording id reports against the recording with the third
                        // argument false; otherwise the program id is used with true.
                        boolean rec = lastRecordingId != null && !lastRecordingId.isEmpty();
                        Log.v("Chromecast", "RemoteMediaClient: update " + (rec?"recording":"program") + " " + lastProgram.getTitle() + " position " + time);
                        // The millisecond position is narrowed to int, which holds values up to
                        // about 24.8 days.
                        service.markRecordingPosition(origContext, rec ? lastRecordingId :lastProgramId, !rec, (int) lastKnownPosition, new Callback<Result>() {
                            @Override
                            public void execute(Result result) {
                                // Both the result and any error are only logged.
                                if (result != null) {
                                    L.e(result.toString());
                                }
                            }
                        }, new Callback<Exception>() {
                            @Override
                            public void execute(Exception error) {
                                if (error != null) {
                                    L.e(error.toString());
                                }
                            }
                        });
                    }
                default:
                    break;
            }

            // Cleared for every type, so a position recorded while lastVideoType is empty or
            // unknown is dropped.
            lastKnownPosition = 0;
        }
    }
}
