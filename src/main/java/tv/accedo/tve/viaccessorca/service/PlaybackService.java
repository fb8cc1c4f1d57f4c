/*
 * Builds and sends backend requests for playback: ordering a video, listing video tickets,
 * fetching trailer, live and on-demand playback info, saving a playback position and closing
 * viewing sessions. Every request URL joins the ConfigurationsManager base URL and backend schema
 * with an endpoint path and always carries client=json. Every method except the trailer lookup
 * first checks SigninService.isRiGHTvLogged; only when it is set does the method attach the
 * household headers, an optional device-id header and the SigninService cookies, then send through
 * RestClient asynchronously. Callers get results only through the Callback they pass, which gets
 * null, or an empty list for tickets, when the user is not signed in or the parsed reply has no
 * response body. While CastSessionManager holds a cast session, the live and on-demand lookups
 * first register a cast terminal through UserManager and send the cast device id as serial number.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.telvinex.accedo.CommonFunc;

import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.util.Collections;
import java.util.List;

import roboguice.inject.ContextSingleton;

import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.CastSessionManager;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.LivePlayingInfo;
import tv.accedo.tve.viaccessorca.model.OrderVideoResponse;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.model.TrailerPlayingInfo;
import tv.accedo.tve.viaccessorca.model.VideoPlayingInfo;
import tv.accedo.tve.viaccessorca.model.VideoTicket;
import tv.accedo.tve.viaccessorca.service.model.ResponseWrapper;
import tv.accedo.tve.viaccessorca.service.model.signin.SignInResult;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * RoboGuice gives one instance per Context. The instance keeps no per-call state, so its methods
 * can be called repeatedly and can overlap.
 */
@ContextSingleton
public class PlaybackService {
    /**
     * No-argument constructor so the injector can build the instance; all settings are read from
     * singletons at each call instead.
     */
    @Inject
    public PlaybackService() {

    }

    /**
     * Endpoint paths, appended after base URL plus backend schema. CLOSE_VIEW_SESSION serves both
     * the asset and the live close calls, which differ only in query parameters.
     */
    private static final String GET_VIDEO_PLAYING_INFO = "/GetVideoPlayingInfo";
    private static final String GET_LIVE_PLAYING_INFO = "/GetLivePlayingInfo";
    private static final String GET_VIDEO_TICKET_LIST = "/GetVideoTicketList";
    private static final String MARK_POSITION = "/MarkPosition";
    private static final String CLOSE_VIEW_SESSION = "/CloseViewingSessions";
    private static final String ORDER_VIDEO = "/OrderVideo";
    private final static String GET_ATTACHMENT_PLAYING_INFO = "/GetAttachmentPlayingInfo";
    /**
     * Read once per instance, but getCastSession() is checked on every live and on-demand lookup,
     * so a cast session started later still switches those calls to the cast flow.
     */
    private CastSessionManager castSessionManager = CastSessionManager.getInstance();

    /**
     * Orders a video with subscription=true. pricingId is optional. The callback gets the parsed
     * OrderVideoResponse, or null when not signed in or when the reply has no response body.
     */
    public void orderVideo(final Context mContext, String externalVideoId, Long pricingId, final Callback<OrderVideoResponse> callback) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(mContext);
        PathUrl orderVideoUrl = new PathUrl(PlaybackService.ORDER_VIDEO).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json").addQueryParam("subscription", "true").
                addQueryParam("external_video_id", externalVideoId);
        // Only a non-null pricingId becomes a parameter; "" + pricingId turns, for example, 42L
        // into "42".
        if (pricingId != null) {
            orderVideoUrl.addQueryParam("pricing_id", "" + pricingId);
        }
        // When not signed in, no request is sent and the callback runs at once on the calling
        // thread with null.
        if (SigninService.getInstance().isRiGHTvLogged) {
            // Both household headers carry the same ott id from the SSO profile.
            RestClient client = Tools.createRestClient(orderVideoUrl).addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid()).
                    addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
            // The device-id header is sent only when SigninService asks for it, and then it
            // carries this device's UUID.
            if (SigninService.getInstance().GetAddDeviceId()) {
                client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(mContext));
            }
            // Cookies are set just before the call; the anonymous listener is the only path back
            // to the caller.
            client.setCookies(SigninService.getInstance().getRightsTVCookies()).connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<OrderVideoResponse>>() {
                        @Override
                        public void onResponse(Response response, ServiceResponse<OrderVideoResponse> videoRightsResponseServiceResponse) {
                            // A missing wrapper and a wrapper without a response are treated
                            // alike, both as null.
                            if (videoRightsResponseServiceResponse != null && videoRightsResponseServiceResponse.getResponse() != null) {
                                callback.execute(videoRightsResponseServiceResponse.getResponse());
                            } else {
                                callback.execute(null);
                            }
                        }
                    }
            );
        } else {
            callback.execute(null);
        }
    }

    /**
     * Fetches the ticket list for the signed-in household. Unlike the other lookups, every failure
     * path hands the callback an empty list instead of null, so callers can iterate without a null
     * check.
     */
    public void getVideoTickets(final Context context, final Callback<List<VideoTicket>> callback) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        RestClient client = Tools.createRestClient(new PathUrl(PlaybackService.GET_VIDEO_TICKET_LIST).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json"));
        if (SigninService.getInstance().isRiGHTvLogged) {
            client.addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid())
                    .addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
            if (SigninService.getInstance().GetAddDeviceId()) {
                client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }
            client.setCookies(SigninService.getInstance().getRightsTVCookies());
            client.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<VideoTicket>>>() {
                @Override
                public void onResponse(Response response, ServiceResponse<List<VideoTicket>> videoTicketListServiceResponse) {
                    if (videoTicketListServiceResponse != null && videoTicketListServiceResponse.getResponse() != null) {
                        callback.execute(videoTicketListServiceResponse.getResponse());
                    } else {
                        // Replaces a null or bodiless reply with an empty list to keep the
                        // never-null result.
                        callback.execute(Collections.<VideoTicket>emptyList());
                    }
                }
            });
        } else {
            // Not signed in: an empty list is returned at once on the calling thread, and no
            // request is made.
            callback.execute(Collections.<VideoTicket>emptyList());
        }
    }

    /**
     * Asks for the HLS trailer attachment of a page, for this device's model. No sign-in check,
     * headers or cookies are applied. The callback gets only the URL string from the reply, or
     * null.
     */
    public void getTrailerPlayingInfo(Context context, String externalPageId, final Callback<String> playbackUrlCallback) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

        RestClient client = Tools.createRestClient(new PathUrl(PlaybackService.GET_ATTACHMENT_PLAYING_INFO).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json").
                addQueryParam("attachment_name", "Trailer")
                .addQueryParam("encoding", "HLS").addQueryParam("external_page_id", externalPageId)
                .addQueryParam("model_external_id", VOContentServiceImpl.getDeviceModel()));
        client.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<TrailerPlayingInfo>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<TrailerPlayingInfo> trailerPlayingInfoServiceResponse) {
                if (trailerPlayingInfoServiceResponse != null && trailerPlayingInfoServiceResponse.getResponse() != null) {
                    playbackUrlCallback.execute(trailerPlayingInfoServiceResponse.getResponse().getUrl());
                } else {
                    playbackUrlCallback.execute(null);
                }
            }
        });
    }

    /**
     * Resolves live, recording or catch-up playback info for id. With a cast session the work runs
     * inside the cast-terminal registration callback, so the result arrives only after
     * registration finishes. Otherwise it runs directly and sends this device's UUID as serial
     * number. An empty id, a sign-in error or a missing response each end with the callback.
     */
    public void getLivePlayingInfo(final Context context, final String id, final Constants.LivePlaybackType livePlayBackType, final Callback<LivePlayingInfo> playbackUrlCallback) {

        // Cast branch: registration comes before any id check, so it takes place even when id is
        // empty.
        if (castSessionManager.getCastSession() != null) {
            UserManager.getInstance(context).registerCastTerminal(new Callback() {
                @Override
                public void execute(Object item) {

                    // Checked inside the registration callback, so an empty id still ends with a
                    // null result, only later.
                    if (TextUtils.isEmpty(id)) {
                        playbackUrlCallback.execute(null);
                        return;
                    }

                    // The registration result is cast to SignInResult. A null result is treated as
                    // success and the flow goes on.
                    SignInResult signInResult = (SignInResult) item;
                    // A registration error is passed on as a LivePlayingInfo that holds only the
                    // error message, so callers can tell it from the plain null of other failures.
                    if (signInResult != null && signInResult.isOnError()) {
                        LivePlayingInfo castLivePlayingInfo = new LivePlayingInfo();
                        castLivePlayingInfo.setErrorMessage(signInResult.getMessage());
                        playbackUrlCallback.execute(castLivePlayingInfo);
                        return;
                    }

                    new ApplicationPreferences();

                    ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

                    // The cast device id, not this device's UUID, is sent as serial number, so the
                    // backend answers for the cast receiver.
                    PathUrl lpiUrl = new PathUrl(PlaybackService.GET_LIVE_PLAYING_INFO).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                            .addQueryParam("serial_number", CastSessionManager.deviceId).addQueryParam("client", "json");

                    // The type decides which parameter carries id: LIVE gives channel_external_id,
                    // NPVR gives recording_id plus time_shifting_service=npvr, CATCHUP gives
                    // program_id plus time_shifting_service=catchup. A value with no case here
                    // adds no id parameter, and a null type throws a NullPointerException from the
                    // switch.
                    switch (livePlayBackType) {
                        case LIVE:
                            lpiUrl.addQueryParam("channel_external_id", id);
                            break;
                        case NPVR:
                            lpiUrl.addQueryParam("recording_id", id);
                            lpiUrl.addQueryParam("time_shifting_service", "npvr");
                            break;
                        case CATCHUP:
                            lpiUrl.addQueryParam("program_id", id);
                            lpiUrl.addQueryParam("time_shifting_service", "catchup");
                            break;
                    }

                    // The sign-in check comes after the URL is built, so when not signed in the
                    // built URL is dropped and the callback gets null.
                    if (SigninService.getInstance().isRiGHTvLogged) {
                        RestClient client = Tools.createRestClient(lpiUrl);

                        client.setCookies(SigninService.getInstance().getRightsTVCookies()).addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid())
                                .addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
                        if (SigninService.getInstance().GetAddDeviceId()) {
                            client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
                        }

                        client.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<LivePlayingInfo>>() {
                            @Override
                            public void onResponse(Response response, ServiceResponse<LivePlayingInfo> livePlayingInfoServiceResponse) {
                                if (livePlayingInfoServiceResponse != null && livePlayingInfoServiceResponse.getResponse() != null) {
                                    playbackUrlCallback.execute(livePlayingInfoServiceResponse.getResponse());
                                } else {
                                    playbackUrlCallback.execute(null);
                                }
                            }
                        });
                    } else {
                        playbackUrlCallback.execute(null);
                    }
                }
            });
        } else {

            // Local branch: the same empty-id rule, but the null arrives at once on the calling
            // thread.
            if (TextUtils.isEmpty(id)) {
                playbackUrlCallback.execute(null);
                return;
            }

            new ApplicationPreferences();

            ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

            // Same URL as the cast branch except that serial_number is this device's UUID.
            PathUrl lpiUrl = new PathUrl(PlaybackService.GET_LIVE_PLAYING_INFO).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                    .addQueryParam("serial_number", CommonFunc.getDeviceUUID(context)).addQueryParam("client", "json");

            // Same type-to-parameter mapping as in the cast branch; both must be changed together
            // to keep cast and local requests alike.
            switch (livePlayBackType) {
                case LIVE:
                    lpiUrl.addQueryParam("channel_external_id", id);
                    break;
                case NPVR:
                    lpiUrl.addQueryParam("recording_id", id);
                    lpiUrl.addQueryParam("time_shifting_service", "npvr");
                    break;
                case CATCHUP:
                    lpiUrl.addQueryParam("program_id", id);
                    lpiUrl.addQueryParam("time_shifting_service", "catchup");
                    break;
            }

            // Same sign-in gate and headers as the cast branch; when not signed in the callback
            // gets null at once.
            if (SigninService.getInstance().isRiGHTvLogged) {
                RestClient client = Tools.createRestClient(lpiUrl);

                client.setCookies(SigninService.getInstance().getRightsTVCookies()).addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid())
                        .addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
                if (SigninService.getInstance().GetAddDeviceId()) {
                    client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
                }

                client.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<LivePlayingInfo>>() {
                    @Override
                    public void onResponse(Response response, ServiceResponse<LivePlayingInfo> livePlayingInfoServiceResponse) {
                        if (livePlayingInfoServiceResponse != null && livePlayingInfoServiceResponse.getResponse() != null) {
                            playbackUrlCallback.execute(livePlayingInfoServiceResponse.getResponse());
                        } else {
                            playbackUrlCallback.execute(null);
                        }
                    }
                });
            } else {
                playbackUrlCallback.execute(null);
            }
        }
    }

    /**
     * Resolves on-demand playback info for a video and always asks for resume=true. The cast
     * branch registers a cast terminal first and then requests for the cast receiver; the local
     * branch requests for this device. Unlike the live lookup there is no empty-id check, so an
     * empty externalId is still sent.
     */
    public void getPlaybackUrl(final Context context, final String externalId, final Callback<VideoPlayingInfo> playbackUrlCallback) {
        if (castSessionManager.getCastSession() != null) {
            UserManager.getInstance(context).registerCastTerminal(new Callback() {
                @Override
                public void execute(Object item) {
                    // A null registration result counts as success; only an error result stops the
                    // request.
                    SignInResult signInResult = (SignInResult) item;
                    // An error is returned as a VideoPlayingInfo that holds only the message, not
                    // null, so callers can show the message.
                    if (signInResult != null && signInResult.isOnError()) {
                        VideoPlayingInfo castUrl = new VideoPlayingInfo();
                        castUrl.setErrorMessage(signInResult.getMessage());
                        playbackUrlCallback.execute(castUrl);
                        return;
                    }

                    ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

                    // The cast request uses the fixed model id "ChromeCast" and the cast device
                    // id, instead of this device's model and UUID.
                    PathUrl vpiUrl = new PathUrl(PlaybackService.GET_VIDEO_PLAYING_INFO).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json").
                            addQueryParam("model_external_id", "ChromeCast").addQueryParam("video_external_id", externalId).addQueryParam("serial_number", CastSessionManager.deviceId).addQueryParam("resume", "true");
                    if (SigninService.getInstance().isRiGHTvLogged) {
                        RestClient client = Tools.createRestClient(vpiUrl).
                                setCookies(SigninService.getInstance().getRightsTVCookies()).addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid())
                                .addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
                        if (SigninService.getInstance().GetAddDeviceId()) {
                            client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
                        }
                        // The reply is parsed as ResponseWrapper, not the ServiceResponse type
                        // used by the other lookups; a null wrapper or a null body both give null.
                        client.connectParseAsync(new RestClient.OnParsedResponse<ResponseWrapper<VideoPlayingInfo>>() {
                            @Override
                            public void onResponse(Response response, ResponseWrapper<VideoPlayingInfo> vpi) {
                                if (vpi != null && vpi.getResponse() != null) {
                                    playbackUrlCallback.execute(vpi.getResponse());
                                } else {
                                    playbackUrlCallback.execute(null);
                                }
                            }
                        });
                    } else
                        playbackUrlCallback.execute(null);
                }
            });
        } else {
            ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

            // Local request: the device model comes from VOContentServiceImpl and serial_number is
            // this device's UUID.
            PathUrl vpiUrl = new PathUrl(PlaybackService.GET_VIDEO_PLAYING_INFO).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam("client", "json").
                    addQueryParam("model_external_id", VOContentServiceImpl.getDeviceModel()).addQueryParam("video_external_id", externalId).addQueryParam("serial_number", CommonFunc.getDeviceUUID(context)).addQueryParam("resume", "true");
            if (SigninService.getInstance().isRiGHTvLogged) {
                RestClient client = Tools.createRestClient(vpiUrl).
                        setCookies(SigninService.getInstance().getRightsTVCookies()).addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid())
                        .addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
                if (SigninService.getInstance().GetAddDeviceId()) {
                    client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
                }
                // Same parsing and null handling as the cast branch.
                client.connectParseAsync(new RestClient.OnParsedResponse<ResponseWrapper<VideoPlayingInfo>>() {
                    @Override
                    public void onResponse(Response response, ResponseWrapper<VideoPlayingInfo> vpi) {
                        if (vpi != null && vpi.getResponse() != null) {
                            playbackUrlCallback.execute(vpi.getResponse());
                        } else {
                            playbackUrlCallback.execute(null);
                        }
                    }
                });
            } else
                playbackUrlCallback.execute(null);
        }
    }

    /**
     * Fire-and-forget: saves position for a video with connectAsync and no listener, so the caller
     * learns neither success nor failure. Nothing is sent when not signed in. The long is turned
     * to text as is, for example 125000 gives "125000". No serial_number is sent here, unlike the
     * close-session calls.
     */
    public void markPlaybackPosition(Context context, String externalId, long position) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

        PathUrl mpUrl = new PathUrl(PlaybackService.MARK_POSITION).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).
                addQueryParam("video_external_id", externalId).addQueryParam("position", position + "").addQueryParam("client", "json");

        if (SigninService.getInstance().isRiGHTvLogged) {
            RestClient client = Tools.createRestClient(mpUrl).addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid())
                    .addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
            if (SigninService.getInstance().GetAddDeviceId()) {
                client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }
            // Cookies must be set before connectAsync, which starts the request.
            client.setCookies(SigninService.getInstance().getRightsTVCookies()).connectAsync();
        }
    }

    /**
     * Closes the viewing session for a video, sending its last position and this device's UUID. It
     * shares the endpoint with the live variant and differs by sending video_external_id and
     * position instead of channel_id. Nothing is sent when not signed in, and no result is
     * reported.
     */
    public void markCloseViewingSessionForAsset(Context context, String externalId, long position) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

        PathUrl mpUrl = new PathUrl(PlaybackService.CLOSE_VIEW_SESSION).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).
                addQueryParam("video_external_id", externalId).addQueryParam("position", position + "").addQueryParam("serial_number", CommonFunc.getDeviceUUID(context)).addQueryParam("client", "json");

        if (SigninService.getInstance().isRiGHTvLogged) {
            RestClient client = Tools.createRestClient(mpUrl).addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid())
                    .addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());
            if (SigninService.getInstance().GetAddDeviceId()) {
                client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }

            // connectAsync sends the request without a listener, so no result reaches the caller.
            client.setCookies(SigninService.getInstance().getRightsTVCookies()).connectAsync();
        }
    }

    /**
     * Closes the viewing session for a live channel by channel_id and this device's UUID, with no
     * position. It sends only when signed in, uses the same headers and cookies as the other
     * calls, and reports no result.
     */
    public void markCloseViewingSessionForLive(Context context, String channelId) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

        PathUrl mpUrl = new PathUrl(PlaybackService.CLOSE_VIEW_SESSION).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).
                addQueryParam("channel_id", channelId).addQueryParam("serial_number", CommonFunc.getDeviceUUID(context)).addQueryParam("client", "json");

        if (SigninService.getInstance().isRiGHTvLogged) {
            RestClient client = Tools.createRestClient(mpUrl).addHeader("X_RTC_HH_ID", SigninService.getInstance().getSSOUserProfile().getOttid())
                    .addHeader("HOUSEHOLD_EXTERNAL_ID", SigninService.getInstance().getSSOUserProfile().getOttid());

            if (SigninService.getInstance().GetAddDeviceId()) {
                client.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }
            // Cookies are set before connectAsync starts the request, as in the other calls.
            client.setCookies(SigninService.getInstance().getRightsTVCookies()).connectAsync();
        }
    }

}
