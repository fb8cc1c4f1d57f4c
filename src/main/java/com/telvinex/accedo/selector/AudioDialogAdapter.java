/*
 * Builds one text label per audio track from the player's track properties and serves the labels
 * as rows of a single-choice dialog list. setAudio replaces the whole list and notifies observers,
 * returning the adapter so it can be chained after construction; getView then inflates or reuses a
 * platform single-choice row and puts the label at that position into it.
 */
package com.telvinex.accedo.selector;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvinex.OSMPPlayer.VOCommonPlayer;
import com.telvinex.OSMPPlayer.VOCommonPlayerAssetSelection;

import hu.sydator.commons.logging.L;

import java.util.ArrayList;
import java.util.List;

public class AudioDialogAdapter extends BaseAdapter {

    private Context context;
    private List<String> names;

    public AudioDialogAdapter(Context context) {
        this.names = new ArrayList<>();
        this.context = context;
    }

    /**
     * For each track, scans its key/value pairs and matches keys case-insensitively; if a key
     * repeats, the last value wins. The label is the language, a space and the description, so a
     * track with only language "en" becomes "en " with a trailing space.
     */
    public AudioDialogAdapter setAudio(VOCommonPlayer mPlayer) {
        this.names = new ArrayList<>();
        for (int i = 0; i < mPlayer.getAudioCount(); i++) {
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty propery = mPlayer.getAudioProperty(i);
            String text = "";
            String language = "";
            String description = "";
            for (int j = 0; j < propery.getPropertyCount(); j++) {
                L.d(propery.getKey(j) + ": " + propery.getValue(j));
                if (propery.getKey(j).equalsIgnoreCase("language")) language = propery.getValue(j).toString();
                else if (propery.getKey(j).equalsIgnoreCase("description")) description = propery.getValue(j).toString();
            }
            text = language + " " + description;
            names.add(text);
        }
        notifyDataSetChanged();
        return this;
    }

    @Override
    public int getCount() {
        return names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows are identified by position only.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = null;
        if (null == convertView) {
            // The cast holds only while the inflated layout's root is a TextView.
            view = (TextView)LayoutInflater.from(context).inflate(android.R.layout.select_dialog_singlechoice, null);
        } else {
            view = (TextView)convertView;
        }
        view.setText(names.get(position));
        return view;
    }
}
