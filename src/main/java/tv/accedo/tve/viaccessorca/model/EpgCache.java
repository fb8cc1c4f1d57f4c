/*
 * Holds electronic programme guide data in memory: per-channel programme groups, the channel list
 * and, optionally, recording tickets. All three are public mutable fields with getters and
 * setters, and the constructors store the given lists by reference. createStringChannelsList turns
 * the channel list into a list of external channel IDs.
 */
package tv.accedo.tve.viaccessorca.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import tv.accedo.tve.viaccessorca.service.model.Channel;
import tv.accedo.tve.viaccessorca.service.model.EPGChannel;
import tv.accedo.tve.viaccessorca.service.model.RecordingTicket;

public class EpgCache {

    private static final String TAG = "EpgCache";

    public List<EPGChannel> mProgramsForChannels;

    /**
     * Starts null and is filled only by the three-argument constructor or by setmRecordingTickets.
     */
    public List<RecordingTicket> mRecordingTickets = null;

    public List<RecordingTicket> getmRecordingTickets() {
        return mRecordingTickets;
    }

    public void setmRecordingTickets(List<RecordingTicket> recordingTickets) {
        this.mRecordingTickets = recordingTickets;
    }

    /**
     * Leaves mRecordingTickets null, so callers must check it before use.
     */
    public EpgCache(List<EPGChannel> programsForChannels, List<Channel> channels) {
        this.mProgramsForChannels = programsForChannels;
        this.mChannels = channels;
    }

    public List<EPGChannel> getmProgramsForChannels() {
        return mProgramsForChannels;
    }

    public void setmProgramsForChannels(List<EPGChannel> programsForChannels) {
        this.mProgramsForChannels = programsForChannels;
    }

    public List<Channel> getmChannels() {
        return mChannels;
    }

    public void setmChannels(List<Channel> channels) {
        this.mChannels = channels;
    }

    /**
     * Declared after the methods that use it, which Java allows; it is read by
     * createStringChannelsList.
     */
    public List<Channel> mChannels;


    public EpgCache() {
    }

    public EpgCache(List<EPGChannel> mProgramsForChannels, List<Channel> mChannels, List<RecordingTicket> mRecordingTickets) {

        this.mProgramsForChannels = mProgramsForChannels;
        this.mChannels = mChannels;
        this.mRecordingTickets = mRecordingTickets;
    }


    /**
     * Always returns a new list and never null: it is empty when mChannels is null or empty, and
     * otherwise holds one external channel ID per channel in the same order. The debug log is
     * written on every call, even when there are no channels.
     */
    public List<String> createStringChannelsList() {
        Log.d(TAG, "Channels transformed in String list");
        List<String> channelsList = new ArrayList<>();
        if(mChannels != null && !mChannels.isEmpty()){
            for (Channel channel : mChannels) {
                channelsList.add(channel.getExternalChannelId());
            }
        }
        return channelsList;
    }

}
