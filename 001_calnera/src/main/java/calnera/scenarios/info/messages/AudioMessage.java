/*
 * Describes an audio notification: an AUDIO-type Message with no text, carrying an ordered list of
 * file names plus stop, repeat and volume settings fixed in the constructor.
 */
package calnera.scenarios.info.messages;

import calnera.enums.EInformType;

import java.util.LinkedList;

public class AudioMessage extends Message {
    private LinkedList<String> filenames = new LinkedList<>();
    private boolean stopable = false;
    private boolean repeate = false;
    private int vol_percents = 100;

    public AudioMessage(boolean l_stopable, boolean l_repeate, int l_vol_percents) {
        // Text is passed as null, so get_text returns null for audio messages.
        super(EInformType.AUDIO, null);
        stopable = l_stopable;
        repeate = l_repeate;
        vol_percents = l_vol_percents;
    }

    public void add_filename(String l_filename) {
        // Files keep insertion order, and duplicates are kept.
        filenames.add(l_filename);
    }

    public boolean is_stopable() {
        return stopable;
    }

    public boolean get_repeate() {
        return repeate;
    }

    public int get_vol_percents() {
        return vol_percents;
    }

    public LinkedList<String> get_filenames() {
        return filenames;
    }
}
