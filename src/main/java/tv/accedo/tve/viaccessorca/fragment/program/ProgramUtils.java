/*
 * Static helpers for the program detail screen. They decide whether a program's viewing window has
 * closed and spot a blackout flag among its extra fields. They also format its times for display,
 * report playback errors to the analytics tracker and close the page in a way that depends on the
 * device type. No state is kept between calls; isFinished reads the time-shift configuration from
 * the given NpvrService each time.
 */
package tv.accedo.tve.viaccessorca.fragment.program;

import android.app.Activity;
import android.content.Context;

import hu.sydator.commons.logging.L;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import tv.accedo.tve.viaccessorca.Analytics.GoogleAnalyticsTracker;
import tv.accedo.tve.viaccessorca.model.LivePlayingInfo;
import tv.accedo.tve.viaccessorca.service.NpvrService;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.TimeShiftingServicesConfig;
import tv.accedo.tve.viaccessorca.util.DeviceIdentifier;
import tv.accedo.tve.viaccessorca.util.Tools;

public class ProgramUtils {
	public static boolean isFinished(Context context, Program program, NpvrService npvrService){
        long now = System.currentTimeMillis();
        long endTime = program.getEndTime();
        TimeShiftingServicesConfig tss = npvrService.getTimeShiftingServicesConfig(context);
        // The lag in minutes becomes milliseconds and pushes the end back; e.g. an end of 20:00
        // with a lag of 15 adds 900000 ms, so the program is not finished until after 20:15.
        long endWithLag = endTime + (tss.getLagTimeInMinutes() * 60 * 1000);

       return now > endWithLag;
    }

    public static boolean isBlackoutActive(Program p){
        List<NameValue> extras = p.getExtrafields();
        // The null check in the loop condition makes a program without extra fields count as not
        // blacked out.
        for(int i = 0 ; extras != null && i < extras.size(); i++){
            NameValue n = extras.get(i);
            // Only an entry named Mobile_Blackout whose value Tools.toBoolean reads as true
            // counts, and the first such entry ends the scan.
            if("Mobile_Blackout".equals(n.getName()) && Tools.toBoolean(n.getValue())){
                return true;
            }
        }

        return false;
    }

    public static String generateProgramTimes(Program program, boolean includeDuration) {
        long startTime = program.getStartTime();
        long endTime = program.getEndTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat stf = new SimpleDateFormat("h:mm a");
        SimpleDateFormat durationStf = new SimpleDateFormat("H'h' mm'm'");
        // Dates and clock times are shown in the EET zone whatever the device's own zone is.
        sdf.setTimeZone(TimeZone.getTimeZone("EET"));
        stf.setTimeZone(TimeZone.getTimeZone("EET"));
        // The duration is formatted as a time of day since the epoch, so UTC keeps the offset out
        // of it; e.g. 5400000 ms prints as 1h 30m. Only hours 0 to 23 can appear.
        durationStf.setTimeZone(TimeZone.getTimeZone("UTC"));

        if(includeDuration){
            return String.format("%s  %s - %s  (%s)",
                    sdf.format(new Date(startTime)),
                    stf.format(new Date(startTime)),
                    stf.format(new Date(endTime)),
                    durationStf.format(new Date(endTime - startTime)));
        }else{
            // Without the duration only the start date and start time are returned, followed by a
            // trailing space.
            return String.format("%s  %s ",
                    sdf.format(new Date(startTime)),
                    stf.format(new Date(startTime)));
        }
    }

    // Analytics.
    public static void sendPlaybackErrorToAnalytics(Activity activity, LivePlayingInfo livePlayingInfo, Program program, String action, String e){
        String playerControl = "PlayerCtrl";

        // cats and vals are parallel arrays handed together to trackEvents, pairing each category
        // number with the value at the same index. A null action falls back to TVOD both here and
        // in the event label.
        int[] cats = {1, 3, 2, 7};
        String[] vals = {action != null ? action : "TVOD",
                program.getChannelExternalId(),
                program.getName(),
                GoogleAnalyticsTracker.terminalSerialNumber};
        GoogleAnalyticsTracker.getInstance().trackEvents(playerControl,
                "Error",
                (action != null ? action : "TVOD") + " " + e,
                activity, cats, vals);
    }

    //fit tablet/phone requirements
    public static void closePage(ProgramFragment pf) {
        // Any exception while dismissing or finishing is logged and not rethrown.
        try {
            // On tablets the fragment itself is dismissed; on other devices its hosting activity
            // is finished.
            if (DeviceIdentifier.isTabletType()) {
                pf.dismiss();
            } else {
                pf.getActivity().finish();
            }
        } catch (Exception e) {
            L.e(e);
        }
    }
}
