/*
 * Decides whether a live channel, a time-shifted item or a recording may play, and turns failure
 * codes into user-facing or analytics text. Instance methods use the held FragmentActivity for
 * managers, sign-in, EPG requests and parental prompts. playbackChannel and playbackChannelCC
 * chain login, sign-in, subscription, a parental check on the first upcoming program and a
 * blackout lookup through nested callbacks, and stop at the first refusal. The BlackoutChecker
 * made at the last step is kept in a field, so callers can schedule a later blackout re-check on
 * it. Static helpers build ParentalRateable adapters that take the higher of the channel and item
 * levels.
 */
package tv.accedo.tve.viaccessorca.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import hu.sydator.commons.logging.L;
import hu.sydator.commons.tools.Parser;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.blocks.android.model.Resource;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.VIAccessOrca;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.LivePlayingInfo;
import tv.accedo.tve.viaccessorca.model.ParentalRateable;
import tv.accedo.tve.viaccessorca.model.VideoPlayingInfo;
import tv.accedo.tve.viaccessorca.service.EpgService;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.signin.SSOProfile;

/**
 * All utility methods needed for playback
 */
public class PlaybackUtil {

    /**
     * Set once by the constructor and used as the Context for every manager lookup, sign-in, EPG
     * request and parental prompt the instance methods make.
     */
    private FragmentActivity activity;
    /**
     * Null until a playback chain passes its parental step. Each pass replaces it with a new
     * checker for that channel, so getBlackoutChecker returns the one for the most recent channel.
     */
    private BlackoutChecker blackoutChecker;

    public PlaybackUtil(FragmentActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the blackout text by replacing the first "xx:yy" in the translation with the
     * program's end time formatted by DateTools. If anything throws, for example when program is
     * null, the exception is logged and the plain translation is returned with the placeholder
     * still in it.
     */
    public static String getBlackoutErrorMessage (Context context, Program program) {
        ConfigurationsManager cfgMgr = ConfigurationsManager.getInstance(context);
        try {
            return cfgMgr.getTranslation(R.string.text_blackout_error_schedule).replaceFirst("xx:yy", DateTools.onNowTimestampFormatter(program.getEndTime()));
        } catch (Exception e) {
            L.e(e);
            return cfgMgr.getTranslation(R.string.text_blackout_error_schedule);
        }
    }

    /**
     * Returns the configured translation of the adult-content error text.
     */
    public static String getAdultErrorMessage (Context context, Program program) {
        ConfigurationsManager cfgMgr = ConfigurationsManager.getInstance(context);
        return cfgMgr.getTranslation(R.string.text_adult_error);
    }

    /**
     * Maps an incoming message back to the app's bundled string by comparing it, ignoring case,
     * with the translated text of each known key. The first match wins, and its bundled resource
     * string is returned. Any other non-null text yields the bundled blackout string. For example,
     * "NOT SUBSCRIBED" matching the text_not_subscribed translation in another casing returns
     * context.getString(text_not_subscribed).
     */
    public static String getChannelPlayBackErrorMessage (Context context, String errorMessage) {
        ConfigurationsManager cfgMgr = ConfigurationsManager.getInstance(context);
        if(errorMessage != null){
            return  (errorMessage.equalsIgnoreCase(cfgMgr.getTranslation(R.string.login_required))) ? context.getString(R.string.login_required)
                    : (errorMessage.equalsIgnoreCase(cfgMgr.getTranslation(R.string.parental_not_allowed)))?  context.getString(R.string.parental_not_allowed)
                    :(errorMessage.equalsIgnoreCase(cfgMgr.getTranslation(R.string.text_blackout_error_schedule)))? context.getString(R.string.text_blackout_error_schedule)
                    :(errorMessage.equalsIgnoreCase(cfgMgr.getTranslation(R.string.text_not_subscribed)))? context.getString(R.string.text_not_subscribed) : context.getString(R.string.text_blackout_error_schedule);
        }
        // A null message gives an empty string rather than any default text.
        return  "";
    }


    /**
     * Reports through onExists whether the ticket's channel id equals the id of any channel in the
     * full channel list. A null ticket or a null channel id answers false at once, with no service
     * call.
     */
    public static void checkIfChannelExists(final RecordingTicket recordingTicket, final EpgService epgService, final Callback<Boolean> onExists) {
        if (recordingTicket == null || recordingTicket.getChannelId() == null) {
            onExists.execute(false);
            return;
        }

        // Uses the application-wide context from VIAccessOrca, not an activity, so it works
        // without a PlaybackUtil instance.
        epgService.getAllChannels(VIAccessOrca.getContext(), new Callback<List<Channel>>() {
            @Override
            public void execute(List<Channel> channels) {
                for (Channel channel : channels) {
                    // Returns at the first match, so onExists is called once on this path.
                    if (channel.getId().equals(recordingTicket.getChannelId())) {
                        onExists.execute(true);
                        return;
                    }
                }
                // couldn't find channel
                onExists.execute(false);
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception e) {
                // A failed channel lookup is reported the same way as a channel that is absent.
                onExists.execute(false);
            }
        });
    }


    /**
     * Wraps a recording in a ParentalRateable that reads the ticket each time a method is called.
     * isAdult uses only the ticket's level, while the rating level combines the channel and ticket
     * levels.
     */
    public static ParentalRateable getParentalRatableForRecording(final Channel channel, final RecordingTicket recordingTicket) {
        return new ParentalRateable() {
            @Override
            public boolean isAdult() {
                // A level strictly above Constants.defaultParentalLevel counts as adult. A null or
                // unparseable level parses as 0.
                return Parser.tryParseInt(recordingTicket.getPrLevel(), 0) > Constants.defaultParentalLevel;
            }

            @Override
            public String getTitle() {
                return recordingTicket.getName();
            }

            @Override
            public List<String> getParentalRatings() {
                // Gives a single-element immutable list holding the rating name, or null when the
                // ticket has none.
                if (recordingTicket.getPrName() != null) {
                    return Collections.singletonList(recordingTicket.getPrName());
                }
                return null;
            }

            @Override
            public List<Resource> getImages() {
                // Recordings carry no images here, so callers must accept null.
                return null;
            }

            @Override
            public String getThumbnail() {
                // No thumbnail for recordings; callers get null.
                return null;
            }

            @Override
            public Integer getParentalRatingLevel() {
                // The larger of the two parsed levels wins and a missing side is ignored. For
                // example, channel "12" with ticket "16" gives 16, and channel "abc" with no
                // ticket level gives 0, because tryParseInteger falls back to the default.
                Integer defaultLevel = 0;
                if (channel.getPrLevel() != null && recordingTicket.getPrLevel() != null) {
                    return Math.max(Parser.tryParseInteger(channel.getPrLevel(), defaultLevel), Parser.tryParseInteger(recordingTicket.getPrLevel(), defaultLevel));
                } else if (channel.getPrLevel() == null && recordingTicket.getPrLevel() != null) {
                    return Parser.tryParseInteger(recordingTicket.getPrLevel(), defaultLevel);
                } else if (channel.getPrLevel() != null && recordingTicket.getPrLevel() == null) {
                    return Parser.tryParseInteger(channel.getPrLevel(), defaultLevel);
                } else {
                    return defaultLevel;
                }
            }
        };
    }

    /**
     * Uses the same rule as the recording adapter's level, but also returns 0 when the channel or
     * the ticket itself is null. For example, channel null with ticket "18" gives 0.
     */
    public static Integer getParentalLevelForRecording (Channel channel, RecordingTicket recordingTicket) {
        Integer defaultLevel = 0;
        if (channel == null || recordingTicket == null) return defaultLevel;

        if (channel.getPrLevel() != null && recordingTicket.getPrLevel() != null) {
            return Math.max(Parser.tryParseInteger(channel.getPrLevel(), defaultLevel), Parser.tryParseInteger(recordingTicket.getPrLevel(), defaultLevel));
        } else if (channel.getPrLevel() == null && recordingTicket.getPrLevel() != null) {
            return Parser.tryParseInteger(recordingTicket.getPrLevel(), defaultLevel);
        } else if (channel.getPrLevel() != null && recordingTicket.getPrLevel() == null) {
            return Parser.tryParseInteger(channel.getPrLevel(), defaultLevel);
        } else {
            return defaultLevel;
        }
    }

    /**
     * Adapts a program for the parental check. Title, adult flag, ratings, images and thumbnail
     * come straight from the program, and only the rating level also looks at the channel.
     */
    public static ParentalRateable getParentalRatableForProgram(final Channel channel, final Program program) {
        return new ParentalRateable() {
            @Override
            public String getTitle() {
                return program.getTitle();
            }

            @Override
            public boolean isAdult() {
                return program.isAdult();
            }

            @Override
            public Integer getParentalRatingLevel() {
                // A null channel or program gives 0. Otherwise the higher of the parsed channel
                // level and the program's Integer level is used. For example, channel "7" with
                // program level 12 gives 12.
                Integer defaultLevel = 0;
                // if both is not null
                if (channel != null && program != null) {
                    if (channel.getPrLevel() != null && program.getPrLevel() != null) {
                        // Only the channel level is a string that needs parsing; the program level
                        // is already an Integer and is unboxed by Math.max.
                        return Math.max(Parser.tryParseInteger(channel.getPrLevel(), defaultLevel), program.getPrLevel());
                    } else if (channel.getPrLevel() == null && program.getPrLevel() != null) {
                        return program.getPrLevel();
                    } else if (channel.getPrLevel() != null && program.getPrLevel() == null) {
                        return Parser.tryParseInteger(channel.getPrLevel(), defaultLevel);
                    } else {
                        return defaultLevel;
                    }
                }
                return defaultLevel;
            }

            @Override
            public List<String> getParentalRatings() {
                return program.getParentalRatings();
            }

            @Override
            public List<Resource> getImages() {
                return program.getImages();
            }

            @Override
            public String getThumbnail() {
                return program.getThumbnail();
            }
        };
    }

    /**
     * Checks run in this order, each only if the previous passed: login unless forceLogin,
     * sign-in, terminal registration, channel subscription, parental level of the current program,
     * then blackout. Every refusal reports false first and then an optional error text.
     * onShowError may be null.
     */
    public void playbackChannel(final Channel channel, final boolean forceLogin, final Callback<Boolean> onPlaybackChecked, final Callback<String> onShowError) {
        // Both managers are fetched with the held activity before any check, because every refusal
        // branch reads translations from cfgMgr.
        final UserManager userManager = UserManager.getInstance(activity);
        final ConfigurationsManager cfgMgr = ConfigurationsManager.getInstance(activity);

        // When forceLogin is true this local login check is skipped, and the sign-in step below
        // handles the login instead.
        if (!forceLogin && !userManager.isUserLoggedIn()) {
            onPlaybackChecked.execute(false);
            if (onShowError != null) {
                onShowError.execute(cfgMgr.getTranslation(R.string.login_required));
            }
            return;
        }

        // Runs after the login check, which already calls onPlaybackChecked. A caller that may not
        // be logged in must therefore pass a non-null callback, while a null channel just ends the
        // call with no result.
        if (onPlaybackChecked == null || channel == null) {
            return;
        }

        final String externalChannelId = channel.getExternalChannelId();
        // The literal text "null", in any case, is treated like a missing id and refused without
        // error text.
        if (externalChannelId == null || "null".equalsIgnoreCase(externalChannelId)) {
            onPlaybackChecked.execute(false);
            return;
        }

        // The "player" tag is passed to the sign-in flow. The profile it returns is not read,
        // because success only opens the next checks.
        SignInUtil.executeActionWithLogin(activity, "player",
                new Callback<SSOProfile>() {
                    @Override
                    public void execute(SSOProfile profile) {

                        // Terminal registration is checked before subscription, so an unregistered
                        // device gets the registration message even on a subscribed channel.
                        if (!userManager.isTerminalRegistered()) {
                            onPlaybackChecked.execute(false);
                            if (onShowError != null) {
                                onShowError.execute(cfgMgr.getTranslation(R.string.this_device_is_not_registered));
                            }
                        } else if (userManager.isUserSubscribedToChannel(externalChannelId)) {
                            // The parental step makes its own EPG request and may show a prompt,
                            // so the result arrives asynchronously.
                            doCheckParental(channel, new Callback<Boolean>() {
                                @Override
                                public void execute(Boolean canPlay) {
                                    if (canPlay) {
                                        // Stores the new checker before its first lookup, so
                                        // callers can later call startBlackoutCheck on the same
                                        // instance through getBlackoutChecker.
                                        blackoutChecker = new BlackoutChecker(externalChannelId, activity);
                                        blackoutChecker.checkBlackoutForProgram(new BlackoutCheckListener() {
                                            @Override
                                            public void onBlackoutChecked(boolean supported, Program program) {
                                                // The flag is the program's blackout-enabled value,
                                                // so false means playable. Failed or empty EPG
                                                // lookups also report false, which lets playback go
                                                // ahead.
                                                if(!supported){
                                                    onPlaybackChecked.execute(true);
                                                }else{
                                                    onPlaybackChecked.execute(false);
                                                    if (onShowError != null) {
                                                        // The program passed in is the detailed program
                                                        // fetched by the checker, and its end time fills the
                                                        // blackout message.
                                                        onShowError.execute(PlaybackUtil.getBlackoutErrorMessage(activity,program));
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        onPlaybackChecked.execute(false);
                                        if (onShowError != null) {
                                            onShowError.execute(cfgMgr.getTranslation(R.string.parental_not_allowed));
                                        }
                                    }
                                }
                            });
                        } else {
                            onPlaybackChecked.execute(false);
                            if (onShowError != null) {
                                onShowError.execute(cfgMgr.getTranslation(R.string.text_not_subscribed));
                            }
                        }
                    }
                },
                new Callback<Exception>() {
                    @Override
                    public void execute(Exception e) {
                        // A sign-in failure refuses playback without any error text.
                        onPlaybackChecked.execute(false);
                    }
                });
    }

    /**
     * Runs the same chain as playbackChannel, with the same null and id guards, except that it has
     * no terminal registration check. Subscription is tested right after sign-in.
     */
    public void playbackChannelCC(final Channel channel, final boolean forceLogin, final Callback<Boolean> onPlaybackChecked, final Callback<String> onShowError) {
        final UserManager userManager = UserManager.getInstance(activity);
        final ConfigurationsManager cfgMgr = ConfigurationsManager.getInstance(activity);

        if (!forceLogin && !userManager.isUserLoggedIn()) {
            onPlaybackChecked.execute(false);
            if (onShowError != null) {
                onShowError.execute(cfgMgr.getTranslation(R.string.login_required));
            }
            return;
        }

        if (onPlaybackChecked == null || channel == null) {
            return;
        }

        final String externalChannelId = channel.getExternalChannelId();
        if (externalChannelId == null || "null".equalsIgnoreCase(externalChannelId)) {
            onPlaybackChecked.execute(false);
            return;
        }

        SignInUtil.executeActionWithLogin(activity, "player",
                new Callback<SSOProfile>() {
                    @Override
                    public void execute(SSOProfile profile) {
                        // With no registration step, a signed-in user on any device goes straight
                        // to the subscription check.
                        if (userManager.isUserSubscribedToChannel(externalChannelId)) {
                            doCheckParental(channel, new Callback<Boolean>() {
                                @Override
                                public void execute(Boolean canPlay) {
                                    if (canPlay) {
                                        blackoutChecker = new BlackoutChecker(externalChannelId, activity);
                                        blackoutChecker.checkBlackoutForProgram(new BlackoutCheckListener() {
                                            @Override
                                            public void onBlackoutChecked(boolean supported, Program program) {
                                                if(!supported){
                                                    onPlaybackChecked.execute(true);
                                                }else{
                                                    onPlaybackChecked.execute(false);
                                                    if (onShowError != null) {
                                                        onShowError.execute(PlaybackUtil.getBlackoutErrorMessage(activity,program));
                                                    }
                                                }
                                            }
                                        });
                                    } else {
                                        onPlaybackChecked.execute(false);
                                        if (onShowError != null) {
                                            onShowError.execute(cfgMgr.getTranslation(R.string.parental_not_allowed));
                                        }
                                    }
                                }
                            });
                        } else {
                            onPlaybackChecked.execute(false);
                            if (onShowError != null) {
                                onShowError.execute(cfgMgr.getTranslation(R.string.text_not_subscribed));
                            }
                        }
                    }
                },
                new Callback<Exception>() {
                    @Override
                    public void execute(Exception e) {
                        onPlaybackChecked.execute(false);
                    }
                });
    }

    /**
     * Looks only at the first upcoming program of the channel. If it is adult, the result is false
     * with the adult text. No listing, an EPG error or a null channel all give false with the
     * no-program-data text. No parental prompt is shown; only program.isAdult decides.
     */
    public void checkChannelProgram(final Channel channel, final Callback<Boolean> onProgramChecked,
                                    final Callback<String> onShowError) {
        final ConfigurationsManager cfgMgr = ConfigurationsManager.getInstance(activity);
        if (channel != null) {

            // A fresh EpgService is made for each call and is not shared with other checks.
            final EpgService epgService = new EpgService();

            epgService.getUpcomingTVListingForChannel(activity, channel.getExternalChannelId(),
                    false, new Callback<List<Program>>() {
                        @Override
                        public void execute(List<Program> result) {
                            if (result != null && result.size() > 0) {
                                // The first listing entry is taken as the program on air now.
                                if (result.get(0).isAdult()) {
                                    onProgramChecked.execute(false);
                                    if (onShowError != null) {
                                        onShowError.execute(cfgMgr.getTranslation(R.string.text_adult_error));
                                    }
                                } else {
                                    onProgramChecked.execute(true);
                                }
                            } else {
                                onProgramChecked.execute(false);
                                if (onShowError != null) {
                                    onShowError.execute(cfgMgr.getTranslation(R.string.text_no_program_data_error));
                                }
                            }
                        }
                    }, new Callback<Exception>() {
                        @Override
                        public void execute(Exception e) {
                            onProgramChecked.execute(false);
                            if (onShowError != null) {
                                onShowError.execute(cfgMgr.getTranslation(R.string.text_no_program_data_error));
                            }
                        }
                    });
        } else {
            onProgramChecked.execute(false);
            if (onShowError != null) {
                onShowError.execute(cfgMgr.getTranslation(R.string.text_no_program_data_error));
            }
        }

    }

    /**
     * Used for time-shifted playback of a given rateable item. It runs sign-in, then the shared
     * parental check, and passes that result straight through. A refusal adds the parental text,
     * while a sign-in error gives false with no text.
     */
    public void checkPlaybackTimeShift(final ParentalRateable parentalRateable, final Callback<Boolean> onPlaybackChecked,
                                       final Callback<String> onShowError) {

        final ConfigurationsManager cm = ConfigurationsManager.getInstance(activity);
        SignInUtil.executeActionWithLogin(activity, "player", new Callback<SSOProfile>() {

                    @Override
                    public void execute(SSOProfile profile) {
                        ParentalControllUtil.executePlaybackWithParentalCheck(activity, "player", parentalRateable, new Callback<Boolean>() {
                            @Override
                            public void execute(Boolean checked) {
                                // The result is delivered before the error text, in the same order
                                // the channel checks use.
                                onPlaybackChecked.execute(checked);
                                if (!checked && onShowError != null) {
                                    onShowError.execute(cm.getTranslation(R.string.parental_not_allowed));
                                }
                            }
                        });
                    }
                }, new Callback<Exception>() {
                    @Override
                    public void execute(Exception e) {
                        onPlaybackChecked.execute(false);
                    }
                }
        );
    }

    /**
     * Maps a VOD failure code, ignoring case, to its translated text. A code that is null or
     * unknown falls back to the server message when it is non-empty, and otherwise to the generic
     * failed-to-open text. For example, "invalid_ticket" returns the no-access translation.
     */
    public String getErrorMessage(Context context, VideoPlayingInfo videoPlayingInfo) {
        ConfigurationsManager cfgManager = ConfigurationsManager.getInstance(context);
        if ("MAX_SIMULTANEUOS_VIEWS_REACHED".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return cfgManager.getTranslation(R.string.the_maximum_number_of_simultaneous_viewing_sessions_has_been_reached);
        }
        else if ("INVALID_TERMINAL".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return cfgManager.getTranslation(R.string.this_device_is_not_registered);
        } else if ("INVALID_TERMINAL_MODEL".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return cfgManager.getTranslation(R.string.this_device_could_not_be_identified);
        } else if ("INVALID_TICKET".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return cfgManager.getTranslation(R.string.we_are_sorry_but_you_do_not_have_access_to_this_video);
        }
        else if ("INVALID_VIDEO_ID".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return cfgManager.getTranslation(R.string.we_are_sorry_but_this_video_cannot_be_played);
        }
        else if ("NO_SUITABLE_MEDIA_FILE".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return cfgManager.getTranslation(R.string.this_media_file_is_not_suitable);
        }
        else if ("TERMINAL_MODEL_MISMATCH".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return cfgManager.getTranslation(R.string.the_type_of_this_device_could_not_be_identified);
        }
        else if (!TextUtils.isEmpty(videoPlayingInfo.getMessage())) {
            return videoPlayingInfo.getMessage();
        }
        return cfgManager.getTranslation(R.string.failed_open_content);

    }

    /**
     * Analytics variant of the VOD mapping. It prefixes the code and a space to the bundled
     * resource string rather than the configured translation. Unknown codes return the server
     * message, or the failed-to-open resource, with no prefix.
     */
    public String getErrorMessageforAnaltics(Context context, VideoPlayingInfo videoPlayingInfo) {
        if ("MAX_SIMULTANEUOS_VIEWS_REACHED".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            // The prefix is the uppercase constant, not the received casing. For example, a
            // received "max_simultaneuos_views_reached" still yields
            // "MAX_SIMULTANEUOS_VIEWS_REACHED " followed by the resource text.
            return "MAX_SIMULTANEUOS_VIEWS_REACHED"+" "+context.getString(R.string.the_maximum_number_of_simultaneous_viewing_sessions_has_been_reached);
        }
        else if ("INVALID_TERMINAL".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return "INVALID_TERMINAL"+" "+context.getString(R.string.this_device_is_not_registered);
        } else if ("INVALID_TERMINAL_MODEL".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return "INVALID_TERMINAL_MODEL"+" "+context.getString(R.string.this_device_could_not_be_identified);
        } else if ("INVALID_TICKET".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return "INVALID_TICKET"+" "+context.getString(R.string.we_are_sorry_but_you_do_not_have_access_to_this_video);
        }
        else if ("INVALID_VIDEO_ID".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return "INVALID_VIDEO_ID"+" "+context.getString(R.string.we_are_sorry_but_this_video_cannot_be_played);
        }
        else if ("NO_SUITABLE_MEDIA_FILE".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return "NO_SUITABLE_MEDIA_FILE"+" "+context.getString(R.string.this_media_file_is_not_suitable);
        }
        else if ("TERMINAL_MODEL_MISMATCH".equalsIgnoreCase(videoPlayingInfo.getCode())) {
            return "TERMINAL_MODEL_MISMATCH"+" "+context.getString(R.string.the_type_of_this_device_could_not_be_identified);
        }
        else if (!TextUtils.isEmpty(videoPlayingInfo.getMessage())) {
            return videoPlayingInfo.getMessage();
        }
        return context.getString(R.string.failed_open_content);

    }

    /**
     * Live variant with four known codes. Anything else returns the server message unchanged, with
     * no generic fallback, so the result can be null or empty.
     */
    public String getErrorMessage(Context context, LivePlayingInfo livePlayingInfo) {
        ConfigurationsManager cfgManager = ConfigurationsManager.getInstance(context);
        if("MAX_SIMULTANEUOS_VIEWS_REACHED".equalsIgnoreCase(livePlayingInfo.getCode())){
            return cfgManager.getTranslation(R.string.the_maximum_number_of_simultaneous_viewing_sessions_has_been_reached);
        }
        else if("INVALID_CHANNEL".equalsIgnoreCase(livePlayingInfo.getCode())){
            return cfgManager.getTranslation(R.string.this_channel_is_not_available_at_this_moment);
        }
        else if("NO_MATCHING_SOURCE_TYPE".equalsIgnoreCase(livePlayingInfo.getCode())){
            return cfgManager.getTranslation(R.string.this_channel_is_not_available_for_this_type_of_device);
        }
        else if("SERVICE_UNSUBSCRIBED".equalsIgnoreCase(livePlayingInfo.getCode())){
            return cfgManager.getTranslation(R.string.to_login_you_need_to_finish_registering_your_account);
        }
        return livePlayingInfo.getMessage();
    }

    /**
     * Analytics variant for live errors. Known codes give the uppercase code, a space and the
     * bundled resource string, and anything else returns the raw message.
     */
    public String getErrorMessageforAnalytics(Context context, LivePlayingInfo livePlayingInfo) {
        ConfigurationsManager.getInstance(context);
        if("MAX_SIMULTANEUOS_VIEWS_REACHED".equalsIgnoreCase(livePlayingInfo.getCode())){
            return "MAX_SIMULTANEUOS_VIEWS_REACHED"+" "+context.getString(R.string.the_maximum_number_of_simultaneous_viewing_sessions_has_been_reached);
        }
        else if("INVALID_CHANNEL".equalsIgnoreCase(livePlayingInfo.getCode())){
            return "INVALID_CHANNEL"+" "+context.getString(R.string.this_channel_is_not_available_at_this_moment);
        }
        else if("NO_MATCHING_SOURCE_TYPE".equalsIgnoreCase(livePlayingInfo.getCode())){
            return "NO_MATCHING_SOURCE_TYPE"+" "+context.getString(R.string.this_channel_is_not_available_for_this_type_of_device);
        }
        else if("SERVICE_UNSUBSCRIBED".equalsIgnoreCase(livePlayingInfo.getCode())){
            return "SERVICE_UNSUBSCRIBED"+" "+context.getString(R.string.to_login_you_need_to_finish_registering_your_account);
        }
        return livePlayingInfo.getMessage();
    }

    /**
     * Fetches the channel's upcoming listing and builds a program adapter from its first entry.
     * The decision is then left to ParentalControllUtil with the "player" tag. An empty listing or
     * an EPG error gives false, so a channel with no EPG data cannot pass this step.
     */
    private void doCheckParental(final Channel channel, final Callback<Boolean> onParentalControlChecked) {
        final EpgService epgService = new EpgService();
        epgService.getUpcomingTVListingForChannel(activity, channel.getExternalChannelId(), false, new Callback<List<Program>>() {
            @Override
            public void execute(List<Program> result) {
                if (result != null && result.size() > 0) {
                    Program program = result.get(0);
                    final ParentalRateable parentalRateable = getParentalRatableForProgram(channel, program);
                    ParentalControllUtil.executePlaybackWithParentalCheck(activity, "player", parentalRateable, new Callback<Boolean>() {
                        @Override
                        public void execute(Boolean canPlay) {
                            onParentalControlChecked.execute(canPlay);
                        }
                    });
                } else {
                    onParentalControlChecked.execute(false);
                }
            }
        }, new Callback<Exception>() {
            @Override
            public void execute(Exception e) {
                onParentalControlChecked.execute(false);
            }
        });
    }

    /**
     * Null until a playback chain has reached its blackout step.
     */
    public BlackoutChecker getBlackoutChecker() {
        return blackoutChecker;
    }

    public interface BlackoutCheckListener {
        /**
         * blackoutEnabled true means playback is blocked. currProgram is the detailed program, or
         * null when a lookup failed or the listing was empty.
         */
        void onBlackoutChecked(boolean blackoutEnabled, Program currProgram);
    }

    /**
     * Checks blackout for one channel and keeps the current and next programs from the last
     * listing, plus a Timer. checkBlackoutForProgram does one lookup, and startBlackoutCheck
     * schedules one later lookup, so repeated checks need repeated start calls.
     */
    public static class BlackoutChecker {

        /**
         * Fallback delay in milliseconds: 5*60*1000 = 300000, five minutes.
         */
        private static final int BLACKOUT_CHECK_DELAY = 5*60*1000;
        /**
         * Null until the first startBlackoutCheck call. It stays set after a cancel, which is why
         * startBlackoutCheck cancels it before replacing it.
         */
        private Timer timer;
        private String externalChannelId;
        private Program currProgram;
        /**
         * The second listing entry. It is set only after a program detail lookup succeeds and is
         * cleared at the start of each check.
         */
        private Program nextProgram;
        private Context context;
        private EpgService epgService;
        /**
         * Stored by startBlackoutCheck so the timer task can pass it on when it runs.
         */
        private BlackoutCheckListener blackoutCheckListener;

        /**
         * Package-private, so outside this file checkers are made only through the playback
         * chains.
         */
        BlackoutChecker(String externalChannelId, Context context) {
            this.externalChannelId = externalChannelId;
            this.context = context;
            this.epgService = new EpgService();
        }

        /**
         * Takes the first listing entry as the current program, then fetches its details and
         * reports the detailed program's blackout flag. An empty listing or a failure at either
         * request reports false with a null program. A null listener returns before any request is
         * made.
         */
        public void checkBlackoutForProgram(final BlackoutCheckListener blackoutCheckListener) {

            if(blackoutCheckListener==null){
                return;
            }
            // Cleared up front so a failed check leaves no stale start time for startBlackoutCheck
            // to schedule against.
            nextProgram = null;

            epgService.getUpcomingTVListingForChannel(context, externalChannelId,
                    false, new Callback<List<Program>>() {
                        @Override
                        public void execute(final List<Program> result) {
                            if (result != null && result.size() > 0) {
                                Program program = result.get(0);
                                // currProgram keeps the listing entry, while the listener receives
                                // the detailed program fetched next.
                                currProgram = program;
                                epgService.getProgramDetail(context, currProgram.getId()
                                        , false, new Callback<Program>() {
                                            @Override
                                            public void execute(Program params) {
                                                // result is the outer listing captured by this inner
                                                // callback, so its second entry is the program that
                                                // follows the current one.
                                                if(result.size()>1){
                                                    nextProgram = result.get(1);
                                                }
                                                // The flag and the program both come from the detail
                                                // response rather than the listing entry.
                                                blackoutCheckListener.onBlackoutChecked(params.isBlackOutEnabled(),params);
                                            }
                                        }, new Callback<Exception>() {
                                            @Override
                                            public void execute(Exception e) {
                                                blackoutCheckListener.onBlackoutChecked(false,null);
                                            }
                                        });
                            }else{
                                blackoutCheckListener.onBlackoutChecked(false,null);
                            }
                        }
                    }, new Callback<Exception>() {
                        @Override
                        public void execute(Exception e) {
                            blackoutCheckListener.onBlackoutChecked(false,null);
                        }
                    });

        }

        public void startBlackoutCheck(final BlackoutCheckListener blackoutCheckListener) {
            // Each call cancels the previous Timer and makes a new one, stored here for stopBlackoutCheck.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer("blackoutTimer");
            this.blackoutCheckListener = blackoutCheckListener;
            // The task runs on the Timer's own background thread, so the EPG lookup and the
            // listener start from there, not from the UI thread.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    // Reads the listener field when the task runs, which is the one given to the
                    // most recent start call.
                    checkBlackoutForProgram(BlackoutChecker.this.blackoutCheckListener);
                }
            };
            // If the last check found a next program with a positive start time, the task runs
            // once at that moment, or immediately if that time has passed. Otherwise it runs once
            // after 300000 ms. Because nextProgram comes only from a completed check, a start call
            // made before any check has finished uses the delay.
            if (nextProgram != null && nextProgram.getStartTime() > 0) {
                timer.schedule(task, new Date(nextProgram.getStartTime()));
            } else {
                timer.schedule(task, BLACKOUT_CHECK_DELAY);
            }
        }

        /**
         * Returns the listing entry from the last listing that had at least one program. It is not
         * cleared when a later lookup fails.
         */
        public Program getCurrProgram() {
            return currProgram;
        }

        /**
         * Cancels any pending check. A cancelled Timer cannot schedule again, but
         * startBlackoutCheck creates a new one, so a stopped checker can be restarted.
         */
        public void stopBlackoutCheck() {
            if (timer != null) {
                timer.cancel();
            }
        }
    }
}
