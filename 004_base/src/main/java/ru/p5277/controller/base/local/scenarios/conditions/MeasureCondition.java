/*
 * Scenario condition that parses its param value into measure comparison items and checks all of
 * them against the scenario's device measures. The constructor splits the value on whitespace,
 * builds one MeasureReasonItem per part, collects the device ids in first-seen order and sets
 * checking_everytime when any item compares age. check_state evaluates every item on each call,
 * because each item keeps its last value; text_update then substitutes those last values into IDxx
 * references.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;

// Device measures compared with the values of the param: items (see MeasureReasonItem) split by spaces, all must hold
public class MeasureCondition extends SRCondition
{
    /**
     * Matches ID followed by exactly two hex digits; group 1 is the mid, so "ID0A" refers to the
     * item with mid 10.
     */
    private static final Pattern MID_PATTERN = Pattern.compile("ID([0-9a-fA-F][0-9a-fA-F])");

    private final Scenario scenario;
    private final LinkedList<MeasureReasonItem> items = new LinkedList<>();
    private final LinkedHashSet<Long> device_ids = new LinkedHashSet<>();
    private boolean checking_everytime = false;

    public MeasureCondition(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
    {
        super(l_root_inst, l_param);

        scenario = l_scenario;
        // The value is trimmed first, so an empty value gives a single empty part that is skipped.
        // With no items the condition always holds, because check_state starts from true.
        for (String part : param.getValue().trim().split("\\s+"))
        {
            if (part.isEmpty())
                continue;
            MeasureReasonItem item = new MeasureReasonItem(part);
            items.add(item);
            device_ids.add(item.get_device_id());
            checking_everytime |= item.is_time_comparing();
        }
    }

    // The condition compares against the time, so it must be checked on every cycle
    public boolean get_checking_everytime()
    {
        return checking_everytime;
    }

    public LinkedList<Device> get_devices()
    {
        LinkedList<Device> result = new LinkedList<>();
        Project project = root_inst.getConfig().getProject();

        for (Long device_id : device_ids)
        {
            // Ids with no device in the current project, or with no project at all, are dropped
            // rather than returned as null.
            Device device = (null == project) ? null : project.getDevice(device_id);
            if (null != device)
                result.add(device);
        }
        return result;
    }

    public boolean check_state(long l_exec_timestamp, HashMap<Long, DeviceMeasures> l_dms, SRReason l_reason,
                               AtomicBoolean l_is_event, Map<Integer, MeasureReasonItem> l_mris_by_mid, StringBuilder l_log_sb)
    {
        boolean result = true;

        for (MeasureReasonItem item : items)
        {
            // There is no early exit: the results are combined with &=, so each item still updates
            // its last value and may set l_is_event after an earlier item has failed.
            boolean item_result = item.check(l_exec_timestamp, (null == l_dms) ? null : l_dms.get(item.get_device_id()), l_is_event);
            // The map is keyed by mid, so when two items share a mid only the later one remains.
            l_mris_by_mid.put(item.get_mid(), item);
            result &= item_result;
            if (null != l_log_sb && root_inst.is_scenarios_logging())
                l_log_sb.append(item).append("(").append(item.get_last_value_str()).append("):").append(item_result).append(",");
        }
        if (null != l_log_sb && root_inst.is_scenarios_logging())
            root_inst.log(l_log_sb.append("result:").append(result).toString());

        return result;
    }

    @Override
    public boolean check_state(long l_exec_timestamp, StringBuilder l_log_sb)
    {
        // Without a scenario the items see null measures, so comparisons fail, and change items
        // fire only when a value seen before has become null.
        return check_state(l_exec_timestamp, (null == scenario) ? null : scenario.get_dms(), null,
                           new AtomicBoolean(false), new HashMap<>(), l_log_sb);
    }

    // Puts the last measure values into the IDxx references of a command's text
    public String text_update(c5277_instance l_root_inst, String l_raw_text, Map<String, String> l_keywords)
    {
        StringBuffer result = new StringBuffer();
        Matcher matcher = MID_PATTERN.matcher(l_raw_text);

        while (matcher.find())
        {
            String value = matcher.group();
            int mid = Integer.parseInt(matcher.group(1), 16);
            for (MeasureReasonItem item : items)
            {
                if (mid == item.get_mid())
                {
                    // The first item with a matching mid wins, and a null last value becomes the
                    // text null. A mid with no item keeps its IDxx text.
                    value = String.valueOf(item.get_last_value_str());
                    break;
                }
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    @Override
    public void reset()
    {
        for (MeasureReasonItem item : items)
            item.reset();
    }
}
