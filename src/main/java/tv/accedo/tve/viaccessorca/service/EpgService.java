/*
 * Talks to the EPG backend to fetch channels, a program's extended details and program schedules,
 * and keeps local reminders for programs. Each fetch builds a URL from the configured base URL
 * plus backend schema, runs it asynchronously through a RestClient that parses with the shared
 * Gson, and reports through the onSuccess/onError callbacks. Channel lists and extended programs
 * are cached in memory, the channel list in a static field shared by all instances. Reminders pair
 * an AlarmManager alarm that broadcasts to LocalNotificationReceiver at the program's start with a
 * map of program id to Program. That map is held in a static cache and written to a file on every
 * change.
 */
package tv.accedo.tve.viaccessorca.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.collection.LruCache;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import hu.sydator.commons.cache.ObjectToFile;
import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import tv.accedo.tve.blocks.android.error.NotFoundError;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.LocalNotificationReceiver;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.EPGChannel;
import tv.accedo.tve.viaccessorca.service.model.PackageChannel;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.util.ApplicationPreferences;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Guice keeps one instance, and the channel and reminder caches are static, so even separate
 * instances share that state.
 */
@Singleton
public class EpgService {

    public static final String EPG_IMAGE_NAME = "channelIcon";

    /**
     * Endpoint paths, each appended to the base URL plus backend schema; every request built here
     * also sends client=json.
     */
    public static final String GET_CHANNEL_LIST = "/GetChannelList";
    public static final String GET_PROGRAM_LIST = "/GetProgramList";
    public static final String GET_PROGRAM_LISTS = "/GetProgramLists";
    public static final String GET_EXTENDED_PROGRAM = "/GetExtendedProgram";
    public static final String GET_PACKAGE_CHANNEL_LIST = "/GetPackageChannelList";

    /**
     * Key used both for the Bundle entry holding the Program and for the intent extra holding that
     * Bundle, so a receiver reads the Bundle first and then the Program inside it.
     */
    public static final String INTENT_EXTRA_PROGRAM = "program";

    /**
     * Shared parser for every EPG request; its Integer adapter turns unparsable numbers into 0
     * instead of failing the whole response.
     */
    private static final Gson   gson                = new GsonBuilder().registerTypeAdapter(Integer.class, new EpgService.IntegerDeserializer()).create();
    private static final String TAG                         = "EpgService";
    /**
     * Length of the default upcoming window in hours, counted from the start of the current hour.
     */
    private static final long   UPCOMING_HOURS_COUNT        = 4;
    /**
     * 3,600,000 ms = 60 × 60 × 1000.
     */
    private static final long   ONE_HOUR_IN_MILLIS          = 3600000;
    private static final String REMINDERS_FILE              = "reminders";
    /**
     * Filtered channel list from the first successful getAllChannels call; while it is non-null,
     * later calls reuse it and skip the network.
     */
    public static List<Channel> allChannelsCache            = null;
    /**
     * Reminders keyed by program id, loaded lazily from REMINDERS_FILE by getReminders and
     * replaced by storeReminderList.
     */
    private static       HashMap<String, Program> reminderCache;

    @Inject
    private NpvrService npvrService;
    /**
     * Extended programs keyed by the id string passed to getProgramDetail, holding up to 50
     * entries with the least recently used evicted first.
     */
    private LruCache<String, Program> extendedProgramLruCache = new LruCache<String, Program>(50);

    @Inject
    public EpgService() {
    }

    /**
     * Lets fields declared as Integer accept non-numeric text.
     */
    public static class IntegerDeserializer implements JsonDeserializer<Integer> {

        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            try {
                // A value such as "12" yields 12; text that is not a number throws
                // NumberFormatException and becomes 0.
                return json.getAsInt();
            } catch (NumberFormatException e) {
                return Integer.valueOf(0);
            }
        }
    }

    /**
     * Linear scan returning the first channel whose external id equals externalId ignoring case,
     * e.g. ids ["A1", "b2"] and "B2" give the second; a null list, a null id or no match give
     * null.
     */
    public static Channel getChannelByExternalChannelId(List<Channel> channels, String externalId){
        if(channels!= null && externalId != null){
            int index =0;
            // The loop body is empty: the condition advances index until a match or the end of the
            // list.
            for(; index < channels.size() &&  !channels.get(index).getExternalChannelId().equalsIgnoreCase(externalId) ; ++index);
            // index equal to size means no channel matched.
            if(index < channels.size()){
                return channels.get(index);
            }
        }
        return null;
    }

    /**
     * Fetches the channels of one package and converts each PackageChannel into a Channel; unlike
     * the other fetches, either callback may be null and is then skipped, and nothing is cached.
     */
    public void getPackageChannel(Context context, String packageId, final Callback<List<Channel>> onSuccess, final Callback<Exception> onFailure) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        PathUrl pathUrl = new PathUrl(GET_PACKAGE_CHANNEL_LIST).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam
                ("client", "json").addQueryParam("package_id", packageId);
        RestClient pathClient = Tools.createRestClient(pathUrl);
        pathClient.connectParseAsync(gson, new RestClient.OnParsedResponse<ServiceResponse<List<PackageChannel>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<PackageChannel>> serviceResponse) {
                // A missing body or response list is reported as NotFoundError naming the package
                // id; an empty list still counts as success with no channels.
                if (serviceResponse != null && serviceResponse.getResponse() != null) {
                    List<PackageChannel> rightstvResults = serviceResponse.getResponse();
                    List<tv.accedo.tve.viaccessorca.service.model.Channel> channels = new ArrayList<tv.accedo.tve.viaccessorca.service.model.Channel>();
                    for (PackageChannel packageChannel : rightstvResults) {
                        channels.add(Channel.populateFromPackageChannel(packageChannel));
                    }
                    if (onSuccess != null)
                        onSuccess.execute(channels);
                } else {
                    if (onFailure != null)
                        onFailure.execute(new NotFoundError("No entries for " + packageId));
                }
            }
        });
    }

    /**
     * Fetch the TV channels
     *
     * @param context   Context
     * @param onSuccess Callback to be executed on success
     * @param onError   Callback to be executed in case of error
     */
    public AsyncTask getAllChannels(final Context context, final Callback<List<tv.accedo.tve.viaccessorca.service.model.Channel>> onSuccess, final Callback<Exception> onError) {
        // Cache hit: onSuccess runs synchronously on the calling thread and the method returns
        // null, so callers can't count on getting a task back.
        if (allChannelsCache != null) {
            onSuccess.execute(allChannelsCache);
        } else {
            ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
            final PathUrl pathUrl = new PathUrl(GET_CHANNEL_LIST).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam(
                    "client", "json").addQueryParam("model_external_id", VOContentServiceImpl.getDeviceModel());
            RestClient pathClient = Tools.createRestClient(pathUrl);
            return pathClient.connectParseAsync(gson, new RestClient.OnParsedResponse<ServiceResponse<List<tv.accedo.tve.viaccessorca.service.model.Channel>>>() {
                @Override
                public void onResponse(Response response, ServiceResponse<List<tv.accedo.tve.viaccessorca.service.model.Channel>> serviceResponse) {
                    if (serviceResponse != null && serviceResponse.getResponse() != null) {
                        // keep only HLS channels whose package is enabled
                        List<Channel> channels = serviceResponse.getResponse();
                        // An explicit iterator is used because removing from the list inside a
                        // for-each loop would throw ConcurrentModificationException.
                        Iterator<Channel> iterator = channels.iterator();
                        while (iterator.hasNext()) {
                            Channel channel = iterator.next();
                            if (!"HLS".equalsIgnoreCase(channel.getSourceType()) || !RiGHTvUserService.isChannelPackageEnabled(channel)) {
                                iterator.remove();
                            }
                        }

                        // The list was filtered in place, so the cache and the callback get the
                        // same filtered list object; only a successful response fills the cache,
                        // so a failure is retried on the next call.
                        allChannelsCache = serviceResponse.getResponse();
                        onSuccess.execute(serviceResponse.getResponse());
                    } else {
                        // The error message carries the full request URL.
                        onError.execute(new NotFoundError(pathUrl.toString() + " failed."));
                    }
                }
            });
        }
        // Only reached on a cache hit, since the network branch returns the task directly.
        return null;
    }

    /**
     * Get the details of a Programme
     *
     * @param context   Context
     * @param programId ID of the programme
     * @param onSuccess Callback to be executed on success
     * @param onError   Callback to be executed in case of error
     */
    public AsyncTask getProgramDetail(final Context context, final String programId, final boolean programIdIsExternal, final Callback<Program> onSuccess, final Callback<Exception>
            onError) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        ApplicationPreferences applicationPreferences = new ApplicationPreferences();
        // A null id is reported synchronously as NoSuchElementException without touching the
        // network.
        if (programId == null) {
            onError.execute(new NoSuchElementException());
            return null;
        } else {
            // check lru
            Program cachedProgram = extendedProgramLruCache.get(programId);
            // A cached entry that lacks an id counts as a miss and is fetched again.
            if (cachedProgram == null || cachedProgram.getId() == null) {
                // external id for search variable
                String externalIdString = programIdIsExternal ? "program_external_id" : "program_id";
                final PathUrl pathUrl = new PathUrl(GET_EXTENDED_PROGRAM).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema()).addQueryParam(
                        "client", "json").addQueryParam(externalIdString, programId);
                RestClient pathClient = Tools.createRestClient(pathUrl);
                return pathClient.connectParseAsync(gson, new RestClient.OnParsedResponse<ServiceResponse<Program>>() {
                    @Override
                    public void onResponse(Response response, ServiceResponse<Program> serviceResponse) {
                        if (serviceResponse != null && serviceResponse.getResponse() != null) {
                            // Cached under the id as passed in, whichever kind it was.
                            extendedProgramLruCache.put(programId, serviceResponse.getResponse());
                            onSuccess.execute(serviceResponse.getResponse());
                        } else {
                            onError.execute(new NotFoundError(pathUrl.toString() + " failed."));
                        }
                    }
                });
            } else {
                // Cache hit: onSuccess runs synchronously and the method returns null.
                onSuccess.execute(cachedProgram);
            }
        }
        return null;
    }

    /**
     * Return TV listings for the given tv channels.
     *
     * @param context           Context
     * @param channelExternalId The external ids of the channels
     * @param startDate         TV listings from startUtcTimestamp
     * @param endDate           TV listings to endUtcTimestamp
     * @param onSuccess         Callback to be executed on success
     * @param onError           Callback to be executed in case of error
     */
    public AsyncTask getTVListingForChannels(final Context context, List<String> channelExternalId, long startDate, long endDate, final Callback<List<EPGChannel>> onSuccess, final
    Callback<Exception> onError) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);
        StringBuilder idsForUrl = new StringBuilder();
        // Joins the trimmed ids with ';' and no trailing separator, e.g. [" 12 ", "34"] becomes
        // "12;34"; an empty list gives an empty string.
        for (int i = 0; i < channelExternalId.size(); i++) {
            String id = channelExternalId.get(i);
            idsForUrl.append(id.trim());
            if (i != channelExternalId.size() - 1) {
                idsForUrl.append(";");
            }
        }
        // start_date and end_date are sent as decimal strings of the given longs; the language
        // code is fixed at "ro".
        final PathUrl pathUrl = new PathUrl(GET_PROGRAM_LISTS).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                .addQueryParam("client", "json").addQueryParam("language_code", "ro").addQueryParam("start_date", "" + startDate).addQueryParam("end_date", "" + endDate)
                .addQueryParam("channel_external_ids", idsForUrl.toString());
        RestClient pathClient = Tools.createRestClient(pathUrl);
        // set timeouts to 40 seconds
        return pathClient.setTimeout(40000, 40000).connectParseAsync(gson, new RestClient.OnParsedResponse<ServiceResponse<List<EPGChannel>>>() {
            @Override
            public void onResponse(Response response, ServiceResponse<List<EPGChannel>> serviceResponse) {
                if (serviceResponse != null && serviceResponse.getResponse() != null) {
                    onSuccess.execute(serviceResponse.getResponse());
                } else {
                    onError.execute(new NotFoundError(pathUrl.toString() + " failed."));
                }
            }
        });

    }

    /**
     * Return TV listings for a certain tv channel - upcoming events, from the start of the
     * current hour for the next 4 hours, or 7 days when filtering.
     *
     * @param context   Context
     * @param channelId The external id of the channel
     * @param filter    fetch schedules for the next 7 days instead of 4 hours
     * @param onSuccess Callback to be executed on success
     * @param onError   Callback to be executed in case of error
     */
    public AsyncTask getUpcomingTVListingForChannel(final Context context, String channelId, boolean filter, final Callback<List<Program>> onSuccess, final Callback<Exception>
            onError) {
        ConfigurationsManager configurationsManager = ConfigurationsManager.getInstance(context);

        // Rounds now down to the hour by integer division, e.g. 7,250,000 ms / 3,600,000 = 2,
        // times 3,600,000 gives 7,200,000.
        long startTime = (System.currentTimeMillis() / ONE_HOUR_IN_MILLIS) * ONE_HOUR_IN_MILLIS;

        // set start and end times
        long differenceInMillis = 0;
        // With filter the window is 168 hours (604,800,000 ms), otherwise 4 hours (14,400,000 ms);
        // both are positive, so the guard below always sets the difference.
        long filterHours = filter ? 24 * 7 : UPCOMING_HOURS_COUNT;
        if (filterHours > 0) {
            differenceInMillis = filterHours * ONE_HOUR_IN_MILLIS;
        }

        // end_date is startTime plus the window, so a call at 10:37 without filter asks for 10:00
        // to 14:00.
        final PathUrl pathUrl = new PathUrl(GET_PROGRAM_LIST).setBaseUrl(configurationsManager.getBaseUrl() + configurationsManager.getBackendSchema())
                .addQueryParam("client", "json").addQueryParam("language_code", "ro").addQueryParam("start_date", "" + startTime).addQueryParam("end_date", "" + (startTime +
                        differenceInMillis)).addQueryParam("channel_external_id", channelId);
        RestClient pathClient = Tools.createRestClient(pathUrl);
        return pathClient.connectParseAsync(gson, new RestClient.OnParsedResponse<ServiceResponse<List<Program>>>() {

            @Override
            public void onResponse(Response response, ServiceResponse<List<Program>> serviceResponse) {
                if (serviceResponse != null && serviceResponse.getResponse() != null) {
                    List<Program> epgChannels = serviceResponse.getResponse();
                    // Compared against the time the response arrives rather than startTime, so
                    // programs that ended earlier in the current hour are dropped even though the
                    // window included them.
                    long currentTime = System.currentTimeMillis();
                    ArrayList<Program> filteredEpgChannels = new ArrayList<Program>();
                    for (Program program : epgChannels) {
                        // keep only programs that have not ended yet
                        if (program.getEndTime() >= currentTime) {
                            filteredEpgChannels.add(program);
                        }
                    }
                    onSuccess.execute(filteredEpgChannels);
                } else {
                    onError.execute(new NotFoundError(pathUrl.toString() + " failed."));
                }
            }
        });
    }

    /**
     * Sets a reminder @param context to set the reminder
     *
     * @param program Program for which the we need a reminder
     */
    public void setReminder(Context context, Program program) {
        // A null program or context does nothing.
        if (program != null && context != null) {
            long startTime = 0;
            try {
                // If getStartTime throws NumberFormatException the start time stays 0 (the epoch);
                // AlarmManager delivers alarms whose time has already passed right away.
                startTime = program.getStartTime();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            PendingIntent pendingIntent = getPendingIntentForProgram(context, program);

            // A program whose id is not numeric gets no PendingIntent, so neither an alarm nor a
            // stored reminder is created.
            if (pendingIntent != null) {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // RTC_WAKEUP reads startTime as wall-clock milliseconds and wakes the device to
                // send the broadcast.
                alarmMgr.set(AlarmManager.RTC_WAKEUP, startTime, pendingIntent);
                HashMap<String, Program> reminders = getReminders(context);
                // Keyed by program id, so setting a reminder twice replaces the stored Program;
                // the matching PendingIntent also makes the new alarm replace the earlier one.
                reminders.put(program.getId(), program);
                // Writes the whole map to the file immediately.
                storeReminderList(context, reminders);
            }
        }
    }

    /**
     * If there is a reminder set for a program @param context to look for reminders @param
     * programId Id of the program which to look for
     *
     * @return true if found. false otherwise
     */
    public boolean isReminderSet(Context context, String programId) {
        // Only the stored map is consulted; whether the alarm is still pending is not checked.
        if (context != null && programId != null) {
            HashMap<String, Program> existingReminders = getReminders(context);
            return existingReminders.containsKey(programId);
        }
        return false;
    }

    /**
     * Cancels a previously set reminder @param context to remove the reminder on the broadcaster
     * receiver @param program Program for which we need to cancel the reminder
     */
    public void cancelReminder(Context context, Program program) {
        if (program != null) {
            // Rebuilds an equivalent PendingIntent (same request code and receiver) so
            // AlarmManager can match and cancel the alarm set earlier.
            PendingIntent pendingIntent = getPendingIntentForProgram(context, program);
            if (pendingIntent != null) {
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmMgr.cancel(pendingIntent);
            }

            // The stored entry is removed even when no PendingIntent could be built.
            HashMap<String, Program> existingReminders = getReminders(context);
            existingReminders.remove(program.getId());
            storeReminderList(context, existingReminders);
        }
    }

    /**
     * Returns the live cached map, not a copy, so callers that change it must pass it to
     * storeReminderList to persist it; the first call reads the file, and a null read result
     * yields an empty map.
     */
    public HashMap<String, Program> getReminders(Context context) {
        if (reminderCache != null) {
            return reminderCache;
        }
        try {
            // A file holding an ArrayList instead of a map fails this cast and goes to the
            // conversion branch.
            reminderCache = (HashMap<String, Program>) ObjectToFile.read(context, REMINDERS_FILE);
            if (reminderCache == null) {
                reminderCache = new HashMap<String, Program>();
            }
            return reminderCache;
        } catch (ClassCastException e) {
            // old format!
            ArrayList<Program> reminders = (ArrayList<Program>) ObjectToFile.read(context, REMINDERS_FILE);
            reminderCache = new HashMap<String, Program>();
            if (reminders != null) {
                for (Program p : reminders) {
                    reminderCache.put(p.getId(), p);
                }
            }
            // The list file is deleted and rewritten as a map so later reads take the normal path.
            ObjectToFile.delete(context, REMINDERS_FILE);
            storeReminderList(context, reminderCache);
            return reminderCache;
        }
    }

    /**
     * Stores the list of reminders
     *
     * @param context   Context
     * @param reminders List of reminders
     */
    public void storeReminderList(Context context, HashMap<String, Program> reminders) {
        // Replacing the cache first keeps later reads consistent with what was just written.
        reminderCache = reminders;
        ObjectToFile.write(context, reminders, REMINDERS_FILE);
    }

    /**
     * Returns a PendingIntent for a particular program
     *
     * @param context Context
     * @param program Program for which we need the PendingIntent
     * @return the PendingIntent, or null if the program id is not numeric
     */
    private PendingIntent getPendingIntentForProgram(Context context, Program program) {
        // The numeric program id doubles as the request code, so each program has its own
        // PendingIntent and a repeat call for the same id returns that one again; a non-numeric or
        // null id throws NumberFormatException and null is returned.
        if (program != null) {
            try {
                int requestCode = Integer.parseInt(program.getId());
                // Explicit intent aimed at LocalNotificationReceiver.
                Intent intent = new Intent(context, LocalNotificationReceiver.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable(INTENT_EXTRA_PROGRAM, program);
                intent.putExtra(INTENT_EXTRA_PROGRAM, bundle);
                // An existing matching PendingIntent has its extras replaced with the current
                // program, and the intent is marked immutable.
                return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
