package tv.accedo.tve.viaccessorca.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import hu.sydator.commons.logging.L;
import hu.sydator.commons.net.PathUrl;
import hu.sydator.commons.net.RestClient;
import hu.sydator.commons.tools.Parser;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ro.meldalio.pm.TELEKOMRO.R;

import tv.accedo.tve.viaccessorca.fragment.program.ProgramUtils;
import tv.accedo.tve.viaccessorca.Constants;
import tv.accedo.tve.viaccessorca.manager.ConfigurationsManager;
import tv.accedo.tve.viaccessorca.manager.UserManager;
import tv.accedo.tve.viaccessorca.model.OrcaAsset;
import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.NameValue;
import tv.accedo.tve.viaccessorca.service.model.Program;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;
import tv.accedo.tve.viaccessorca.service.model.Series;
import tv.accedo.tve.viaccessorca.service.model.SeriesTicket;

/**
 * Static methods containing some common functions.
 *
 */
public final class Tools {

    private static String TAG= "Tools";

    /**
     * Builds the description text of a program: its title, the channel name if given, and its times.
     * @param context the context
     * @param program the program
     * @param channel the channel, may be {@code null}
     * @return the description text
     */
    public static String getProgramAndChannelDescriptionText(Context context, Program program, Channel channel){
        ConfigurationsManager configManager = ConfigurationsManager.getInstance(context);
        final StringBuilder sb = new StringBuilder(program.getTitle());
        if (channel != null) {
            sb.append(" - ");
            sb.append(channel.getName());
        }

        sb.append("\n");
        String programTimeString = ProgramUtils.generateProgramTimes(program, false);
        // Every "m" in the generated time text is replaced by the translated minutes word.
        programTimeString=programTimeString.replace("m",configManager.getTranslation(R.string.minutes));
        sb.append(programTimeString);
        return sb.toString();
    }

    /**
     * Returns the first channel whose id matches case-insensitively, or null when the list is null
     * or has no match.
     */
    public static Channel getChannelById(final List<Channel> channelList, final String channelId) {
        Channel selectedChannel = null;
        if (channelList != null) {
            for (final Channel channel : channelList) {
                if (channel.getId().equalsIgnoreCase(channelId)) {
                    return channel;
                }
            }
        }
        return selectedChannel;
    }

    /**
     * Check if the first string contains the second one independent of the case of letters
     *
     * @param str1
     *            the string to search in
     * @param str2
     *            the string to search for
     * @return true if the first string contains the second one independent of the case of letters
     */
    public static boolean containsIgnoreCase(final String str1, final String str2) {
        if (str1 == null || str2 == null) {
            return false;
        }
        return str1.toUpperCase().contains(str2.toUpperCase());
    }

    /**
     * Returns the index within a string of the first occurrence of a specified substring independent of the case of letters.
     *
     * @param str1
     *            the string in which the comparison is to be performed
     * @param str2
     *            the substring to be performed
     * @return the index of the first occurrence of the specified substring, or -1 if there is no such occurrence.
     */
    public static int indexOfIgnoreCase(final String str1, final String str2) {
        if (str1 == null || str2 == null) {
            return -1;
        }
        return str1.toUpperCase().indexOf(str2.toUpperCase());
    }

    public static RecordingTicket getRecordingTicketForProgram(final List<RecordingTicket> ticketList, final Program program) {
        if (ticketList != null && program != null) {
            for (final RecordingTicket ticket : ticketList) {
                if (ticket.getProgramId() != null && ticket.getProgramId().equalsIgnoreCase(program.getId())) {
                    return ticket;
                }
            }
        }
        return null;
    }

    public static SeriesTicket getSeriesTicket(final List<SeriesTicket> ticketList, final Program program) {
        final Series series = program != null ? program.getSeries() : null;
        // Needs a program with a series that has a series id; otherwise it returns null.
        if (ticketList != null && program != null && series != null && series.getSeriesId() != null) {
            for (final SeriesTicket ticket : ticketList) {
                // Tickets without a series id are skipped. The match itself is on series name and
                // season name, both case-insensitive.
                if (ticket.getSeriesId() != null) {
                    if (ticket.getSeriesName().equalsIgnoreCase(series.getName())
                            && ticket.getSeasonName().equalsIgnoreCase(series.getSeasonName())) {
                        return ticket;
                    }
                }
            }
        }
        return null;
    }

    public static RecordingTicket getRecordingTicketForSeriesRecordingTicket(final List<RecordingTicket> ticketList, final RecordingTicket recordingTicket) {
        if (ticketList != null && recordingTicket != null) {
            for (final RecordingTicket ticket : ticketList) {
                // Matches on the ticket id, not the program id; only tickets that carry a program
                // id are considered.
                if (ticket.getProgramId() != null && ticket.getId().equalsIgnoreCase(recordingTicket.getId())) {
                    return ticket;
                }
            }
        }
        return null;
    }

    public static Program getProgramByRecordingTicketPrgId(final List<Program> programList, final RecordingTicket ticket) {
        if (programList != null && ticket != null) {
            for (final Program program : programList) {
                if (program.getId() != null && program.getId().equalsIgnoreCase(ticket.getProgramId())) {
                    return program;
                }
            }
        }
        return null;
    }

    public static RecordingTicket getRecordingTicketForAsset(final List<RecordingTicket> ticketList, final OrcaAsset asset) {
        if (ticketList != null && asset != null) {
            for (final RecordingTicket ticket : ticketList) {
                // Matches the ticket's program external id against the asset's external id,
                // case-insensitively.
                if (ticket.getProgramId() != null && ticket.getProgramExternalId().equalsIgnoreCase(asset.getExternalId())) {
                    return ticket;
                }
            }
        }
        return null;
    }

    /**
     * Extract a Value from a list of NameValue entries by name
     *
     * @param nameValues
     *            List of NameValue entries
     * @param name
     *            the name to look up
     * @return The appropriate value or null
     */
    public static String getValueByName(final List<NameValue> nameValues, final String name) {
        // The list must not be null. The name compares case-insensitively and the first match
        // wins.
        for (final NameValue nameValue : nameValues) {
            if (nameValue.getName().equalsIgnoreCase(name)) {
                return nameValue.getValue();
            }
        }
        return null;
    }

    /**
     * Returns a new ArrayList, so callers can add and remove entries, which a fixed-size list from
     * Arrays.asList would not allow.
     */
    public static <T> List<T> asList(final T... objects) {
        final List<T> objectList = new ArrayList<T>();
        for (final T object : objects) {
            objectList.add(object);
        }

        return objectList;
    }

    /**
     * Encodes the URL.
     *
     * @param urlString the URL to be encoded
     * @return the encoded URL, or an empty string if it is empty or cannot be encoded
     */
    public static String encodeUrl(final String urlString) {
        try {
            if(TextUtils.isEmpty(urlString)) {
                return "";
            }
            final URL url = new URL(urlString);
            final URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
            return uri.toString();
        } catch (final Exception e) {
            // Any malformed URL or URI ends up here and the method returns "".
            Log.e(TAG, e.toString());
        }

        return "";
    }

    /**
     * Sets the background on the given view.
     *
     * @param view the view
     * @param drawable the drawable to be set on the view
     */
    public static void setBackgroundDrawable(final View view, final Drawable drawable) {
        // setBackground exists only from API 16; older devices need the older call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    /**
     * Runs the given worker task after the view is measured.
     *
     * @param viewToMeasure the view to be measured
     * @param runnable the worker task to be run
     */
    public static void measureAndRun(final View viewToMeasure, final Runnable runnable) {
        // Waits for layout only when both dimensions are still 0; a view measured in either
        // dimension runs the task at once.
        if (viewToMeasure.getMeasuredHeight() == 0 && viewToMeasure.getMeasuredWidth() == 0) {
            final ViewTreeObserver viewObserver = viewToMeasure.getViewTreeObserver();
            viewObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself before running, so the task runs once even
                    // though global layout fires repeatedly.
                    viewToMeasure.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * Creates a {@code RestClient} instance.
     *
     * @param pathUrl the path URL
     * @return the {@code RestClient} instance.
     */
    public static RestClient createRestClient(final PathUrl pathUrl) {
        return new RestClient(pathUrl);
    }

    /**
     * Creates a {@code RestClient} instance.
     *
     * @param baseUrl the base URL
     * @return the {@code RestClient} instance.
     */
    public static RestClient createRestClient(final String baseUrl) {
        return new RestClient(baseUrl);
    }

    /**
     * Converts the given value to boolean.
     *
     * @param value the value to be converted to boolean
     * @return {@code true} if one of the latter criteria is met:
     *         The provided value is {@code "yes"}, {@code "1"}, {@code "true"}, {@code "on"}; {@code false} otherwise.
     */
    public static boolean toBoolean(final String value) {
        // Case-insensitive: "YES", "On" and "1" give true; null, "0", "no" and any other text give
        // false.
        return value == null ? false : value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on");
    }

    /**
     * Linkify function converts a text containing {Link text#target} to a text with a link on "Link text" pointing to the target.
     *
     * @param text   the text with link
     * @return  the text with URLSpan
     */
    public static SpannableString linkify(String text) {
        try {
            String linkText = "";
            String linkhref = "";
            // Link text may hold only letters and spaces; it is the text between "{" and "#",
            // without those two characters.
            Matcher m = Pattern.compile("\\{[a-zA-Z ]+#").matcher(text);
            if (m.find()) {
                final String tLinkText = m.group();
                linkText = tLinkText.substring(1, tLinkText.length() - 1);
                L.e("ASDASD", linkText);
            }

            // The target is everything from the first "#" to the last "}" in the text.
            m = Pattern.compile("#.*\\}").matcher(text);
            if (m.find()) {
                final String tLinkhref = m.group();
                linkhref = tLinkhref.substring(1, tLinkhref.length() - 1);
                L.e("ASDASD", linkhref);
            }

            text = text.replaceAll("\\{.*\\}", linkText);
            // With no link found, the link text is "" and indexOf returns 0, so the span is empty
            // at position 0.
            final int linkTextPosition = text.indexOf(linkText);

            final SpannableString ss = new SpannableString(text);
            final URLSpan urlSpan = new URLSpan(linkhref);
            ss.setSpan(urlSpan, linkTextPosition, linkTextPosition + linkText.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            return ss;
        } catch (final Exception e){
            L.e(e);
            // On any failure the unchanged text is returned without a link.
            return new SpannableString(text);
        }
    }

    public static List<Channel> removeAdultChannels(List<Channel> channels,Context mContext) {
        final List<Channel> tempFilteredChannelList = new ArrayList<>();
        for(int i = 0; i<channels.size(); i++) {
            final Channel channel = channels.get(i);

            // Null entries are dropped and the rest keep their order.
            if(channel != null) {
                int prLevel = Parser.tryParseInt(channel.getPrLevel(), 0);
                // A signed-in user keeps every channel; without sign-in, channels rated above the
                // default level are removed.
                if (UserManager.getInstance(mContext).isUserLoggedIn()) {
                    tempFilteredChannelList.add(channel);
                } else if (prLevel <= Constants.defaultParentalLevel) {
                    tempFilteredChannelList.add(channel);
                }
            }
        }

        return tempFilteredChannelList;
    }

    /**
     * Estimates the size in gigabytes for the given duration
     * @param dur program duration in milliseconds
     * @param estimateRate gigabytes per hour
     * @return the estimated size in gigabytes
     */
    public static float durationMillisToGigaByte(long dur, float estimateRate){
        // Converts milliseconds to hours, then applies the rate: 5,400,000 ms is 1.5 h, and at 2
        // GB per hour that gives 3.0 GB.
        return (dur/1000f/60f/60f * estimateRate);
    }
}
