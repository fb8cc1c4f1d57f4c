/*
 * Wraps the network PVR REST endpoints in callback-style methods. Each method checks sign-in,
 * builds a URL from the configured base URL plus the backend schema, attaches household, optional
 * device and cookie credentials, and parses a ServiceResponse asynchronously. Sign-in state, the
 * household id and the cookie flags are read from the SigninService singleton on every call, so
 * this object holds only static constants. The Result-returning calls share handleResult,
 * fetchRecordingStatus builds on fetchRecordingTickets, and the time-shifting config is fetched,
 * written to a file cache, and later read back by getTimeShiftingServicesConfig. When a
 * precondition fails, onFailure runs synchronously on the calling thread and null is returned
 * instead of a task.
 */
package tv.accedo.tve.viaccessorca.service;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.telvinex.accedo.CommonFunc;

import hu.sydator.commons.cache.ObjectToFile;
import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.Response;
import hu.sydator.commons.net.RestClient;

import java.util.List;

import org.apache.commons.lang.StringUtils;

import tv.accedo.tve.blocks.android.error.InvalidResponseError;
import tv.accedo.tve.blocks.android.error.NotFoundError;
import tv.accedo.tve.blocks.android.error.UnauthorizedError;
import tv.accedo.tve.blocks.android.service.Callback;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.model.ServiceResponse;
import tv.accedo.tve.viaccessorca.service.model.NPVRUsedQuota;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.Result;
import tv.accedo.tve.viaccessorca.service.model.SeriesTicket;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.service.signin.SigninService;
import tv.accedo.tve.viaccessorca.util.Tools;

/**
 * Requests the network PVR backend: quota, recording and series tickets, ordering, deleting and marking recordings.
 */

@Singleton
public class NpvrService {

    /**
     * Endpoint paths. Each one is given to PathUrl and resolved against getBaseUrl() joined to
     * getBackendSchema(), and every request built in this class adds client=json.
     */
    private static final String ORDER_RECORDING = "/OrderRecording";
    private static final String DELETE_RECORDING = "/DeleteRecording";
    private static final String GET_RECORDING_TICKET_LIST = "/GetRecordingTicketList";
    private static final String GET_SERIES_TICKET_LIST = "/GetSeriesTicketList";
    private static final String GET_TIME_SHIFTING_SERVICES_CONFIG = "/GetTimeShiftingServicesConfig";
    private static final String MARK_RECORDING = "/MarkRecordingPosition";
    private static final String GET_NPVR_USED_QUOTA = "/GetNPVRUsedQuota";
    /**
     * Public message text for quota overflow. Failures passed through handleResult carry the
     * backend's message, which a caller can compare with this string.
     */
    public static final String NVPR_ERROR_QUOTE_OVERFLOW = "Scheduled quota causes quota overflow";

    @Inject
    public NpvrService() {
    }

    /**
     * Fetches the household's used recording quota. Unlike the ticket fetches, it does not require
     * getNpvrService(context) to be non-null; sign-in and a non-empty OTT id are enough. onFailure
     * must be non-null because the early paths call it directly. In the response handler both
     * callbacks may be null and are then skipped.
     */
    public AsyncTask fetchNPVRUsedQuota(final Context context, final Callback<NPVRUsedQuota> onSuccess, final Callback<Exception> onFailure) {
        // Rejects signed-out users before any network work: UnauthorizedError(0, "") goes to
        // onFailure at once and the caller receives null rather than a task.
        if (!SigninService.getInstance().isSignedIn(context)) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
        final ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        // The household id is the SSO profile's OTT id. A missing profile, or an id that
        // StringUtils.isEmpty reports as null or zero-length, falls through to the same
        // UnauthorizedError path as being signed out.
        if (SigninService.getInstance().getSSOUserProfile() != null && !StringUtils.isEmpty(SigninService.getInstance().getSSOUserProfile().getOttid())) {
            final String householdId = SigninService.getInstance().getSSOUserProfile().getOttid();
            final RestClient restClient = Tools.createRestClient(new PathUrl(GET_NPVR_USED_QUOTA)
                    .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                    .addQueryParam("client", "json")
            );

            // The same household id is sent under both header names; every authenticated request
            // in this class sends this pair.
            restClient
                    .addHeader("X_RTC_HH_ID", householdId)
                            .addHeader("HOUSEHOLD_EXTERNAL_ID", householdId);


            // The device UUID header is added only when SigninService's GetAddDeviceId() flag is
            // set at the moment the request is built.
            if(SigninService.getInstance().GetAddDeviceId()) {
                restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }

            // Session cookies are attached only when isRiGHTvLogged is set. The flag is read while
            // the request is built, so a later change does not alter a request already made.
            if (SigninService.getInstance().isRiGHTvLogged) {
                restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
            }
            // connectParseAsync parses the body into the listener's generic type and returns the
            // AsyncTask, which is handed back to the caller.
            return restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<NPVRUsedQuota>>() {
                @Override
                public void onResponse(Response response, ServiceResponse<NPVRUsedQuota> usedQuotaServiceResponse) {
                    // A null parsed body, or a body whose response field is null, is reported as
                    // NotFoundError.
                    if (usedQuotaServiceResponse != null && usedQuotaServiceResponse.getResponse() != null) {
                        if (onSuccess != null) {
                            onSuccess.execute(usedQuotaServiceResponse.getResponse());
                        }
                    } else {
                        if (onFailure != null) {
                            onFailure.execute(new NotFoundError(""));
                        }

                    }
                }
            });
        } else {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
    }

    /**
     * Lists recording tickets and asks for them newest first by date. A seriesTicketId narrows the
     * list to that series; null lists every ticket, which is how fetchRecordingStatus calls it.
     * Besides sign-in, getNpvrService(context) must be non-null. Both callbacks must be non-null,
     * since the handler calls them unchecked.
     */
    public AsyncTask fetchRecordingTickets(final Context context, final String seriesTicketId, final Callback<List<RecordingTicket>> onSuccess, final Callback<Exception> onFailure) {
        if (!SigninService.getInstance().isSignedIn(context) || SigninService.getInstance().getNpvrService(context) == null) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
        final ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        if (SigninService.getInstance().getSSOUserProfile() != null && !StringUtils.isEmpty(SigninService.getInstance().getSSOUserProfile().getOttid())) {
            final String householdId = SigninService.getInstance().getSSOUserProfile().getOttid();

            final PathUrl pathUrl = new PathUrl(GET_RECORDING_TICKET_LIST)
                    .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                    .addQueryParam("order_by", "date")
                    .addQueryParam("order", "desc")
                    .addQueryParam("client", "json");
            // series_ticket_id is sent only when given, so a null id never becomes a parameter
            // value.
            if(seriesTicketId != null){
                pathUrl.addQueryParam("series_ticket_id", seriesTicketId);
            }
            final RestClient restClient = Tools.createRestClient(pathUrl);

            restClient
                         .addHeader("X_RTC_HH_ID", householdId)
                        .addHeader("HOUSEHOLD_EXTERNAL_ID", householdId);


            if(SigninService.getInstance().GetAddDeviceId()) {
                restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }

            if (SigninService.getInstance().isRiGHTvLogged) {
                restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
            }
            return restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<RecordingTicket>>>() {
                @Override
                public void onResponse(Response response, ServiceResponse<List<RecordingTicket>> response1) {



                    // An empty list still counts as success; only a missing body or response field
                    // becomes NotFoundError.
                    if (response1 != null && response1.getResponse() != null) {
                        onSuccess.execute(response1.getResponse());
                    } else {
                        onFailure.execute(new NotFoundError(""));
                    }
                }
            });
        } else {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
    }

    /**
     * Lists the household's series tickets under the same preconditions as fetchRecordingTickets,
     * but with no ordering or filter parameters.
     */
    public AsyncTask fetchSeriesTickets(final Context context, final Callback<List<SeriesTicket>> onSuccess, final Callback<Exception> onFailure) {
        if (!SigninService.getInstance().isSignedIn(context) || SigninService.getInstance().getNpvrService(context) == null) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }

        final ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        if (SigninService.getInstance().getSSOUserProfile() != null && !StringUtils.isEmpty(SigninService.getInstance().getSSOUserProfile().getOttid())) {
            final String householdId = SigninService.getInstance().getSSOUserProfile().getOttid();
            final RestClient restClient = Tools.createRestClient(new PathUrl(GET_SERIES_TICKET_LIST)
                    .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                    .addQueryParam("client", "json"));

            restClient
                    .addHeader("X_RTC_HH_ID", householdId)
                    .addHeader("HOUSEHOLD_EXTERNAL_ID", householdId);


            if(SigninService.getInstance().GetAddDeviceId()) {
                restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }

            if (SigninService.getInstance().isRiGHTvLogged) {
                restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
            }
            return restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<List<SeriesTicket>>>() {
                @Override
                public void onResponse(Response response, ServiceResponse<List<SeriesTicket>> response1) {
                    if (response1 != null && response1.getResponse() != null) {
                        onSuccess.execute(response1.getResponse());
                    } else {
                        onFailure.execute(new NotFoundError(""));
                    }
                }
            });
        } else {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
    }

    /**
     * Finds the status of the recording for one program by listing all recording tickets and
     * matching program ids, ignoring case. Its own check covers only sign-in. The getNpvrService
     * and household-id checks happen inside fetchRecordingTickets, whose task, or null, is passed
     * straight through.
     */
    public AsyncTask fetchRecordingStatus(final Context context, final Program program, final Callback<Integer> onSuccess, final Callback<Exception> onFailure) {
        if (!SigninService.getInstance().isSignedIn(context)) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
        return fetchRecordingTickets(context, null, new Callback<List<RecordingTicket>>() {
            @Override
            public void execute(List<RecordingTicket> recordingTickets) {
                // The first matching ticket wins. The list is requested in descending date order,
                // so if the backend honours that, the newest ticket for the program is chosen. For
                // example, tickets for one program dated day 2 and day 1 yield the day 2 status.
                for (RecordingTicket ticket : recordingTickets) {
                    if (ticket.getProgramId().equalsIgnoreCase(program.getId())) {
                        onSuccess.execute(ticket.getStatus());
                        return;
                    }
                }
                // Having no ticket for the program, including an empty list, is reported as
                // NotFoundError rather than as a status value.
                onFailure.execute(new NotFoundError(""));
            }
        }, onFailure);
    }

    /**
     * Schedules a recording for programId. With ignoreWarning true, recursive=true and
     * allow_scheduling_over_quota=true are added. With false neither parameter is sent, so the
     * backend's defaults apply.
     */
    public AsyncTask orderRecording(final Context context, final String programId, boolean ignoreWarning, final Callback<Result> onSuccess, final Callback<Exception> onFailure) {
        if (!SigninService.getInstance().isSignedIn(context)) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
        final ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        if (SigninService.getInstance().getSSOUserProfile() != null && !StringUtils.isEmpty(SigninService.getInstance().getSSOUserProfile().getOttid())) {
            final String householdId = SigninService.getInstance().getSSOUserProfile().getOttid();
            PathUrl path = new PathUrl(ORDER_RECORDING)
                    .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                    .addQueryParam("program_id", programId)
                    .addQueryParam("client", "json");
            if (ignoreWarning) {
                path.addQueryParam("recursive", "true");
                path.addQueryParam("allow_scheduling_over_quota", "true");
            }
            final RestClient restClient = Tools.createRestClient(path);
            restClient
                    .addHeader("X_RTC_HH_ID", householdId)
                    .addHeader("HOUSEHOLD_EXTERNAL_ID", householdId);

            if(SigninService.getInstance().GetAddDeviceId()) {
                restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }

            if (SigninService.getInstance().isRiGHTvLogged) {
                restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
            }
            return restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<Result>>() {
                @Override
                public void onResponse(Response response, ServiceResponse<Result> resultServiceResponse) {
                    // handleResult sends a success status to onSuccess; any other status becomes
                    // an InvalidResponseError carrying the backend message.
                    handleResult(resultServiceResponse, onSuccess, onFailure);
                }
            });
        } else {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
    }

    /**
     * Deletes one recording by id. itemIdSeries decides whether the past and future flags are sent
     * at all, and forSeries matters only when itemIdSeries is true.
     */
    public AsyncTask deleteRecording(final Context context, final String id, boolean itemIdSeries, boolean forSeries, final Callback<Result> onSuccess, final Callback<Exception> onFailure) {
        if (!SigninService.getInstance().isSignedIn(context)) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
        final ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        if (SigninService.getInstance().getSSOUserProfile() != null && !StringUtils.isEmpty(SigninService.getInstance().getSSOUserProfile().getOttid())) {
            final String householdId = SigninService.getInstance().getSSOUserProfile().getOttid();
            PathUrl path = new PathUrl(DELETE_RECORDING)
                    .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                    .addQueryParam("recording_id", id)
                    .addQueryParam("client", "json");

            // Worked cases: itemIdSeries true with forSeries false sends past=false and
            // future=true. Both true sends past=true and future=true. itemIdSeries false sends
            // neither flag, whatever forSeries is.
            if (itemIdSeries) {
                path.addQueryParam("past", forSeries ? "true" : "false");
                path.addQueryParam("future", "true");
            }
            final RestClient restClient = Tools.createRestClient(path);
            restClient
                    .addHeader("X_RTC_HH_ID", householdId)
                    .addHeader("HOUSEHOLD_EXTERNAL_ID", householdId);


            if(SigninService.getInstance().GetAddDeviceId()) {
                restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }

            if (SigninService.getInstance().isRiGHTvLogged) {
                restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
            }


            return restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<Result>>() {
                @Override
                public void onResponse(Response response, ServiceResponse<Result> resultServiceResponse) {
                    handleResult(resultServiceResponse, onSuccess, onFailure);
                }
            });

        } else {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
    }

    /**
     * Deletes the given recordings one after another on a worker thread.
     * @param context
     * @param recordingIds the recordings to delete.
     * @return the started task; onSuccess receives true if all the recordings in recordingIds were deleted successfully.
     */
    public AsyncTask deleteRecordings(final Context context, final List<RecordingTicket> recordingIds, final Callback<Boolean> onSuccess, final Callback<Exception> onFailure){
        if (!SigninService.getInstance().isSignedIn(context)) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
        // The configuration and household id are captured here on the calling thread and reused
        // for every request in the background loop.
        final ConfigurationsManager cm = ConfigurationsManager.getInstance(context);
        if (SigninService.getInstance().getSSOUserProfile() == null || StringUtils.isEmpty(SigninService.getInstance().getSSOUserProfile().getOttid())) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
        final String id = SigninService.getInstance().getSSOUserProfile().getOttid();
        // Each delete runs synchronously with connect() inside doInBackground. Requests therefore
        // go out one at a time in list order, and each reply is awaited before the next request.
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isAllItemDeleted = true;
                for(RecordingTicket ticket: recordingIds) {
                    RestClient restClient = Tools.createRestClient(new PathUrl(DELETE_RECORDING)
                    .setBaseUrl(cm.getBaseUrl() + cm.getBackendSchema())
                    .addQueryParam("recording_id", ticket.getId())
                    .addQueryParam("client", "json"));
                    restClient
                    .addHeader("X_RTC_HH_ID", id)
                    .addHeader("HOUSEHOLD_EXTERNAL_ID", id);


                    if(SigninService.getInstance().GetAddDeviceId()) {
                        restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
                    }

                    if (SigninService.getInstance().isRiGHTvLogged) {
                        restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
                    }

                    Response response = restClient.connect();
                    ServiceResponse<Result> resultServiceResponse = response
                            .getGsonParsedText(new TypeToken<ServiceResponse<Result>>() {});
                    // A delete counts only if the body parses and its status equals
                    // Result.STATUS_SUCCESS, ignoring case. A missing body counts as a failure,
                    // the same as a non-success status.
                    boolean isDeleted = (resultServiceResponse != null && resultServiceResponse.getResponse() != null && Result.STATUS_SUCCESS.equalsIgnoreCase(
                            resultServiceResponse.getResponse().getStatus()));
                    // One failure clears the flag for good, but the loop still tries the remaining
                    // tickets. For three tickets where only the second fails, the flag goes true,
                    // false, false and the result is false. An empty list returns true.
                    isAllItemDeleted = isAllItemDeleted && isDeleted;
                }
                return  isAllItemDeleted;
            }

            // Runs on the main thread after the loop. The combined outcome, even false, goes to
            // onSuccess, so callers must read the Boolean rather than wait for onFailure.
            @Override
            protected void onPostExecute(Boolean aBoolean) {
                onSuccess.execute(aBoolean);
            }
        };
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return task;
    }

    /**
     * Reads the config that fetchTimeShiftingServicesConfig cached under the key
     * time_shifting_services_config. Before any successful fetch, or whenever read returns null, a
     * default-constructed config is returned, so callers never receive null.
     */
    public TimeShiftingServicesConfig getTimeShiftingServicesConfig(final Context context) {
        TimeShiftingServicesConfig config = (TimeShiftingServicesConfig) ObjectToFile.read(context, "time_shifting_services_config");
        return config != null ? config : new TimeShiftingServicesConfig();
    }

    /**
     * Fetches the time-shifting config with no sign-in check and no household, device or cookie
     * credentials. The PathUrl is passed to createRestClient in its string form.
     */
    public AsyncTask fetchTimeShiftingServicesConfig(final Context context, final Callback<TimeShiftingServicesConfig> onSuccess, final Callback<Exception> onFailure) {
        final ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        RestClient restClient = Tools.createRestClient(new PathUrl(GET_TIME_SHIFTING_SERVICES_CONFIG)
                .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                .addQueryParam("client", "json").toString());


        return restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<TimeShiftingServicesConfig>>() {

            @Override
            public void onResponse(Response response, ServiceResponse<TimeShiftingServicesConfig> timeShiftingServicesConfigServiceResponse) {
                if (timeShiftingServicesConfigServiceResponse != null && timeShiftingServicesConfigServiceResponse.getResponse() != null) {
                    // The response is written to the cache before onSuccess runs, so a
                    // getTimeShiftingServicesConfig call made from the callback sees the new
                    // value. On failure the earlier cached value is left untouched.
                    ObjectToFile.write(context, timeShiftingServicesConfigServiceResponse.getResponse(), "time_shifting_services_config");
                    onSuccess.execute(timeShiftingServicesConfigServiceResponse.getResponse());
                } else {
                    onFailure.execute(new NotFoundError(""));
                }
            }
        });
    }

    /**
     * Stores a playback position for a recording. isProgramId picks the parameter name for id:
     * true sends program_id and false sends recording_id. The position is sent in milliseconds as
     * a decimal string, so 90000 becomes position=90000, which is one and a half minutes.
     */
    public AsyncTask markRecordingPosition(final Context context, final String id, final boolean isProgramId, final int milliseconds, final Callback<Result> onSuccess, final Callback<Exception> onFailure) {
        if (!SigninService.getInstance().isSignedIn(context)) {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
        final ConfigurationsManager configurations = ConfigurationsManager.getInstance(context);
        if (SigninService.getInstance().getSSOUserProfile() != null && !StringUtils.isEmpty(SigninService.getInstance().getSSOUserProfile().getOttid())) {
            final String householdId = SigninService.getInstance().getSSOUserProfile().getOttid();
            String itemType = isProgramId ? "program_id" : "recording_id";
            final RestClient restClient = Tools.createRestClient(new PathUrl(MARK_RECORDING)
                    .setBaseUrl(configurations.getBaseUrl() + configurations.getBackendSchema())
                    .addQueryParam(itemType, id)
                    .addQueryParam("position", milliseconds + "")
                    .addQueryParam("client", "json"));
            restClient
                    .addHeader("X_RTC_HH_ID", householdId)
                                .addHeader("HOUSEHOLD_EXTERNAL_ID", householdId);



            if(SigninService.getInstance().GetAddDeviceId()) {
                restClient.addHeader("X_RTC_DEVICE_ID", CommonFunc.getDeviceUUID(context));
            }

            if (SigninService.getInstance().isRiGHTvLogged) {
                restClient.addCookies(SigninService.getInstance().getRightsTVCookies());
            }

            return restClient.connectParseAsync(new RestClient.OnParsedResponse<ServiceResponse<Result>>() {
                @Override
                public void onResponse(Response response, ServiceResponse<Result> resultServiceResponse) {
                    handleResult(resultServiceResponse, onSuccess, onFailure);
                }
            });
        } else {
            onFailure.execute(new UnauthorizedError(0, ""));
            return null;
        }
    }

    /**
     * Shared by orderRecording, deleteRecording and markRecordingPosition, with three outcomes. A
     * success status, compared ignoring case, calls onSuccess with the Result. A present Result
     * with any other status yields InvalidResponseError built from 0 and the backend message. No
     * body or no Result yields NotFoundError. Neither callback is null-checked here.
     */
    private void handleResult(final ServiceResponse<Result> serviceResponse, final Callback<Result> onSuccess, final Callback<Exception> onFailure) {
        if (serviceResponse != null && serviceResponse.getResponse() != null) {
            if (Result.STATUS_SUCCESS.equalsIgnoreCase(serviceResponse.getResponse().getStatus())) {
                onSuccess.execute(serviceResponse.getResponse());
            } else {
                onFailure.execute(new InvalidResponseError(0, serviceResponse.getResponse().getMessage()));
            }
        } else {
            onFailure.execute(new NotFoundError(""));
        }
    }
}
