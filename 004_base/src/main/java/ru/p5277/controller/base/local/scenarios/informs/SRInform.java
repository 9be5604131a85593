/*
 * Base class for the scenario inform rules. The constructor unpacks a comma-separated parameter
 * into a message, audio files, delivery methods and audio options. inform() then plays audio
 * and/or queues a message carrying the measure values that the text refers to. The static get()
 * picks the concrete subclass from the parameter type, and inform_stop() ends audio only if the
 * rule marked it stoppable.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import calnera.Utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;

public abstract class SRInform extends ScenarioRule
{
    // declarations
    protected static final String AUDIO_SIGN    = "A";
    protected static final String PUSH_SIGN     = "P";
    protected static final String EMAIL_SIGN    = "E";
    protected static final String SMS_SIGN      = "S";
    protected static final String TELEGRAM_SIGN = "T";

    /**
     * These audio option letters are read only from the sixth field, so "S" here means stoppable
     * and does not clash with the SMS letter.
     */
    protected static final String ASTOP_SIGN = "S";
    protected static final String ALOOP_SIGN = "L";

    protected String[] filenames;
    protected String methods = "";
    protected int volume = 100;
    protected boolean audio_loop = false;
    protected boolean audio_stoppable = false;

    /**
     * Holds the measure ids named in the message text. Because it is a set, a measure mentioned
     * twice is sent only once.
     */
    protected final Set<Integer> requested_mids = new HashSet<>();

    // ctors/dtors
    public SRInform( c5277_instance l_root_inst, ScenarioParam l_param ) throws Exception
    {
        super(l_root_inst, l_param);

        // parse params
        String[] parts = l_param.getValue().split(",");

        // get message string
        String text = (1 < parts.length) ? new String(Utils.parseBase64Binary(parts[1]), "UTF-8") : "";
        // collect measure ids referenced in the message as "IDxx"
        Pattern p = Pattern.compile("ID[0-9a-fA-F][0-9a-fA-F]");
        Matcher m = p.matcher(text);
        int index = 0;
        while (m.find(index))
        {
            // Skips the "ID" prefix and reads the two hex digits, so "ID1f" gives measure 31. The
            // next search starts at m.end(), so the same match is not read again.
            String mid_str = text.substring(m.start()+2, m.end());
            int mid = Integer.parseInt(mid_str, 16);
            this.requested_mids.add(mid);
            index = m.end();
        }

        // get audio file(s) names
        this.filenames = (2 < parts.length) ? new String(Utils.parseBase64Binary(parts[2]), "UTF-8").split(",") : new String[0];

        if(4 <= parts.length)
        {
            this.methods = parts[3];
        }

        // Volume and audio options are read only when both fields exist. An unparsable volume
        // stays at 100.
        if(6 <= parts.length)
        {
            try
            {
                this.volume = Integer.parseInt(parts[4]);
            } catch (Exception ignore){}
            this.audio_loop = parts[5].contains(ALOOP_SIGN);
            this.audio_stoppable = parts[5].contains(ASTOP_SIGN);
        }
    }

    public static SRInform get( c5277_instance l_root_inst, ScenarioParam l_sp ) throws Exception
    {
        switch (l_sp.get_type())
        {
            case NOBODY_INFORM:
                // No rule object is made when nobody is to be informed, so callers get null here.
                return null;
            case ONLY_ME_INFORM:
                return new OnlyMeInform(l_root_inst, l_sp);
            case EVERYBODY_INFORM:
                return new EverybodyInform(l_root_inst, l_sp);
            case GROUP_INFORM:
                return new GroupInform(l_root_inst, l_sp);
            case SCRIPT_INFORM:
                return new ScriptInform(l_root_inst, l_sp);
        }

        throw new UnsupportedOperationException();
    }

    public boolean inform( Location l_location, Scenario l_scenario, long l_exec_timestamp, Map<Integer, MeasureReasonItem> l_mris_by_mid ) throws Exception
    {
        InformMessage im = new InformMessage(this.root_inst, this.param.getId(), l_location.getId(), l_scenario.getId(), l_exec_timestamp);

        // AUDIO
        if(this.methods.contains(AUDIO_SIGN))
        {
            // With several files, one is chosen at random on each run; for example, three files
            // give index 0, 1 or 2.
            int index = (1 == this.filenames.length) ? 0 : (new Random()).nextInt(this.filenames.length);
            this.root_inst.get_audio_manager().play(l_scenario, this.filenames[index].trim(), this.audio_loop, this.audio_stoppable, this.volume);
        }

        // communicator
        if(this.methods.contains(SMS_SIGN) || this.methods.contains(EMAIL_SIGN) || this.methods.contains(PUSH_SIGN) || this.methods.contains(TELEGRAM_SIGN))
        {
            // Only measures present in the given map are attached. A null last value is sent as
            // the text "null".
            if(!this.requested_mids.isEmpty())
            {
                for(Integer mid : this.requested_mids)
                {
                    MeasureReasonItem mri = l_mris_by_mid.get(mid);
                    if(null != mri)
                    {
                        im.add_measure(mid, (null == mri.get_last_value_str()) ? "null" : mri.get_last_value_str());
                    }
                }
            }
            // The message is queued even when no measure could be attached.
            this.root_inst.getCommunicator().add_inform_message(im);
        }

        return true;
    }

    public void inform_stop(Scenario l_scenario)
    {
        // Nothing is stopped unless audio is one of the chosen methods and is also marked
        // stoppable.
        if(this.audio_stoppable && this.methods.contains(AUDIO_SIGN))
        {
            this.root_inst.get_audio_manager().stop(l_scenario);
        }
    }

    @Override
    public void reset()
    {

    }
}
