/*
 * Builds the wire object for one scenario inform. The constructor fixes the ids and execution
 * time, add_measure collects measure values by mid, and get_wobjs serializes everything with
 * optional MEASURES and MESSAGES arrays. get_wobj turns each message into an object and adds
 * fields by the message's class: titles for push, IM and email messages, attachments for email and
 * audio settings for audio. The two constructors differ only in whether script messages are
 * attached.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import calnera.scenarios.info.messages.AudioMessage;
import calnera.scenarios.info.messages.EmailMessage;
import calnera.scenarios.info.messages.IMMessage;
import calnera.scenarios.info.messages.Message;
import calnera.scenarios.info.messages.PushMessage;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// A scenario's inform for the server (MESSAGES of its location): the server takes recipients and text from the param
public class InformMessage
{
    private final long param_id;
    private final long location_id;
    private final long scenario_id;
    private final long exec_timestamp;
    /**
     * LinkedHashMap keeps measures in the order of their first addition, and a repeated mid
     * overwrites its value in place.
     */
    private final LinkedHashMap<Integer, String> measures = new LinkedHashMap<>();
    private final Collection<Message> messages;

    public InformMessage(c5277_instance l_root_inst, long l_param_id, long l_location_id, long l_scenario_id, long l_exec_timestamp)
    {
        this(l_root_inst, l_param_id, l_location_id, l_scenario_id, l_exec_timestamp, null);
    }

    public InformMessage(c5277_instance l_root_inst, long l_param_id, long l_location_id, long l_scenario_id, long l_exec_timestamp,
                         Collection<Message> l_messages)
    {
        param_id = l_param_id;
        location_id = l_location_id;
        scenario_id = l_scenario_id;
        exec_timestamp = l_exec_timestamp;
        messages = l_messages;
    }

    public void add_measure(int l_mid, String l_value)
    {
        measures.put(l_mid, l_value);
    }

    public long get_param_id()
    {
        return param_id;
    }

    public long get_location_id()
    {
        return location_id;
    }

    public wObject get_wobjs() throws Exception
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.PARAM_ID, param_id));
        result.add(new wNumber(wDict.SCENARIO_ID, scenario_id));
        result.add(new wNumber(wDict.TIMESTAMP, exec_timestamp));

        // Empty collections are left out instead of being sent as empty arrays, so a plain inform
        // carries just the three numbers.
        if (!measures.isEmpty())
        {
            wArray w_measures = new wArray(wDict.MEASURES);
            for (Map.Entry<Integer, String> measure : measures.entrySet())
            {
                wObject w_measure = new wObject();
                w_measure.add(new wNumber(wDict.ID, measure.getKey()));
                w_measure.add(new wString(wDict.VALUE, measure.getValue()));
                w_measures.add(w_measure);
            }
            result.add(w_measures);
        }

        // messages is null when the shorter constructor was used, so both null and empty mean no
        // MESSAGES array.
        if (null != messages && !messages.isEmpty())
        {
            wArray w_messages = new wArray(wDict.MESSAGES);
            for (Message message : messages)
                w_messages.add(get_wobj(message));
            result.add(w_messages);
        }

        return result;
    }

    // A script's message: type letter, text, users; title, attachments and audio settings by its kind
    private static wObject get_wobj(Message l_message)
    {
        wObject result = new wObject();
        result.add(new wString(wDict.INFORM_TYPE, l_message.get_type().get_letter()));
        result.add(new wString(wDict.TEXT, l_message.get_text()));

        wArray w_users = new wArray(wDict.USERS);
        for (Long user_id : l_message.get_users())
            w_users.add(new wNumber(wDict.ID, user_id));
        result.add(w_users);

        // The checks are separate ifs, not else-ifs, so for a message that is an instance of
        // several of these types the last matching check supplies the title.
        String title = null;
        if (l_message instanceof PushMessage)
            title = ((PushMessage) l_message).get_title();
        if (l_message instanceof IMMessage)
            title = ((IMMessage) l_message).get_title();
        if (l_message instanceof EmailMessage)
        {
            title = ((EmailMessage) l_message).get_title();
            // Attachments go out as an ITEMS array of name and value pairs, and an email without
            // attachments still gets an empty array.
            wArray w_attach = new wArray(wDict.ITEMS);
            for (Map.Entry<String, String> attach : ((EmailMessage) l_message).get_attach().entrySet())
            {
                wObject w_item = new wObject(wDict.ITEM);
                w_item.add(new wString(wDict.NAME, attach.getKey()));
                w_item.add(new wString(wDict.VALUE, attach.getValue()));
                w_attach.add(w_item);
            }
            result.add(w_attach);
        }
        // TITLE is omitted when no titled type matched or the title itself is null.
        if (null != title)
            result.add(new wString(wDict.TITLE, title));

        if (l_message instanceof AudioMessage)
        {
            AudioMessage audio = (AudioMessage) l_message;
            // The file list is sent even when empty, followed by the stopable flag, the repeate
            // value and the volume percent.
            wArray w_files = new wArray(wDict.FILENAMES);
            for (String filename : audio.get_filenames())
                w_files.add(new wString(wDict.NAME, filename));
            result.add(w_files);
            result.add(new wNumber(wDict.STOPABLE, audio.is_stopable()));
            result.add(new wNumber(wDict.REPEATE, audio.get_repeate()));
            result.add(new wNumber(wDict.VOLUME, audio.get_vol_percents()));
        }

        return result;
    }
}
