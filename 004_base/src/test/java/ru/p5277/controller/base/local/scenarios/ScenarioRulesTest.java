/*
 * Checks scenario building blocks on their own, each made from a single parameter by its factory.
 * It covers MeasureCondition against device measures, CommonTrigger's edges, SRPeriod bounds for
 * crontab, simple and at-time periods, and ScenarioGroup equality. One c5277_instance serves every
 * test, and no test starts a project or a dispatcher.
 */
package ru.p5277.controller.base.local.scenarios;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.p5277.controller.base.local.ProjectPollingTest.TEMPERATURE_CH1;
import static ru.p5277.controller.base.local.ProjectPollingTest.array;
import static ru.p5277.controller.base.local.ProjectPollingTest.fill;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureCondition;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;
import ru.p5277.controller.base.local.scenarios.conditions.SRCondition;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;
import ru.p5277.controller.base.local.scenarios.triggers.CommonTrigger;
import ru.p5277.controller.base.local.scenarios.triggers.SRTrigger;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// The rules a scenario rests on: a measure condition's comparison, the trigger's edges, a period's bounds; a group's identity
class ScenarioRulesTest
{
    private final c5277_instance root_inst;

    ScenarioRulesTest() throws Exception
    {
        root_inst = new c5277_instance();
    }

    /**
     * Wraps a type and value in a parameter with id 1 and no parent, the form the factories below
     * take.
     */
    private ScenarioParam param(EScenarioType l_type, String l_value)
    {
        wObject w_param = new wObject();
        w_param.add(new wNumber(wDict.ID, 1));
        w_param.add(new wNumber(wDict.TYPE_ID, l_type.get_id()));
        w_param.add(new wString(wDict.VALUE, l_value));
        return new ScenarioParam(root_inst, null, w_param);
    }

    /**
     * Takes alternating measure ids and values, for example (104, 1), and stores them as the
     * measures of device 5, the device the conditions name. An odd argument count or a non-Integer
     * id throws.
     */
    private static HashMap<Long, DeviceMeasures> dms(Object... l_id_value)
    {
        HashMap<Integer, Object> measures = new HashMap<>();
        for (int index = 0; index < l_id_value.length; index += 2)
            measures.put((Integer) l_id_value[index], l_id_value[index + 1]);
        HashMap<Long, DeviceMeasures> result = new HashMap<>();
        result.put(5L, new DeviceMeasures(5L, "uid5", 0L, measures));
        return result;
    }

    private static Calendar at(int l_year, int l_month, int l_day, int l_hour, int l_minute)
    {
        // clear() drops the current time, so seconds and milliseconds end up zero; the month is
        // decremented because Calendar counts months from 0.
        Calendar result = Calendar.getInstance();
        result.clear();
        result.set(l_year, l_month - 1, l_day, l_hour, l_minute, 0);
        return result;
    }

    @Test
    void measure_condition_compares_measures_with_its_values() throws Exception
    {
        // Two items make up this condition: 0A compares measure 100.1 with > 25.5, and 0b compares
        // measure 112 with = true. The test expects the condition to hold only when both items do.
        MeasureCondition mc = (MeasureCondition) SRCondition.get(root_inst, null,
                param(EScenarioType.MEASURE_CONDITION, "0A,5,100.1,>,25.5 0b,5,112,=,true"));
        Map<Integer, MeasureReasonItem> mris = new HashMap<>();
        AtomicBoolean is_event = new AtomicBoolean(false);

        assertTrue(mc.check_state(0, dms(TEMPERATURE_CH1, 26.0, 112, true), null, is_event, mris, new StringBuilder()));
        // Each item keeps the last value it checked, keyed by its number, 0x0a or 0x0b.
        assertEquals("26.0", mris.get(0x0a).get_last_value_str());
        assertEquals("true", mris.get(0x0b).get_last_value_str());
        // text_update replaces ID0a with item 0A's last value; ID0c stays as written, since the
        // condition has no item 0c.
        assertEquals("t=26.0, ID0c", mc.text_update(root_inst, "t=ID0a, ID0c", new HashMap<>()));
        // 25.5 is not above 25.5, and in the next check measure 112 is false, so both checks fail.
        assertFalse(mc.check_state(0, dms(TEMPERATURE_CH1, 25.5f, 112, true), null, is_event, mris, new StringBuilder()));
        assertFalse(mc.check_state(0, dms(TEMPERATURE_CH1, 30, 112, false), null, is_event, mris, new StringBuilder()));
        // With no measures at all the condition fails, and item 0A's last value is cleared to
        // null.
        assertFalse(mc.check_state(0, new HashMap<>(), null, is_event, mris, new StringBuilder()));
        assertNull(mris.get(0x0a).get_last_value_str());
        // The plain comparisons leave is_event false, and the condition does not ask to be checked
        // every time.
        assertFalse(is_event.get());
        assertFalse(mc.get_checking_everytime());
    }

    @Test
    void measure_condition_sees_changes_and_ages() throws Exception
    {
        // The ~ operator holds when measure 104 differs from the value seen before.
        MeasureCondition changed = (MeasureCondition) SRCondition.get(root_inst, null,
                param(EScenarioType.MEASURE_CONDITION, "01,5,104,~"));
        Map<Integer, MeasureReasonItem> mris = new HashMap<>();
        AtomicBoolean is_event = new AtomicBoolean(false);

        // The first value has nothing to compare with, and the repeated 1 is no change. Then 2
        // after 1 holds and sets is_event.
        assertFalse(changed.check_state(0, dms(104, 1), null, is_event, mris, new StringBuilder()));
        assertFalse(changed.check_state(0, dms(104, 1), null, is_event, mris, new StringBuilder()));
        assertFalse(is_event.get());
        assertTrue(changed.check_state(0, dms(104, 2), null, is_event, mris, new StringBuilder()));
        assertTrue(is_event.get());

        MeasureCondition aged = (MeasureCondition) SRCondition.get(root_inst, null,
                param(EScenarioType.MEASURE_CONDITION, "02,5,107,age>,60"));
        // An age condition asks to be checked every time, unlike the comparisons above.
        assertTrue(aged.get_checking_everytime());
        // At time 100000, a value of 39000 is 61000 old, beyond 60 s, while 41000 is only 59000
        // old, within it.
        assertTrue(aged.check_state(100000, dms(107, 39000L), null, is_event, mris, new StringBuilder()));
        assertFalse(aged.check_state(100000, dms(107, 41000L), null, is_event, mris, new StringBuilder()));
    }

    @Test
    void common_trigger_runs_once_per_rise() throws Exception
    {
        // is_allowed returns TRUE on a rise from not-true to true and FALSE on a fall from true to
        // false; otherwise it returns null. A null input keeps the last state, so the false after
        // true-then-null still counts as a fall.
        CommonTrigger trigger = (CommonTrigger) SRTrigger.get(root_inst, param(EScenarioType.COMMON_TRIGGER, ""));

        assertNull(trigger.is_allowed(0, false));
        assertNull(trigger.is_allowed(0, null));
        assertEquals(Boolean.TRUE, trigger.is_allowed(0, true));
        assertNull(trigger.is_allowed(0, true));
        assertNull(trigger.is_allowed(0, null));
        assertEquals(Boolean.FALSE, trigger.is_allowed(0, false));
        assertNull(trigger.is_allowed(0, false));
        assertEquals(Boolean.TRUE, trigger.is_allowed(0, true));
        // reset forgets the last state, so true right after true counts as a rise again.
        trigger.reset();
        assertEquals(Boolean.TRUE, trigger.is_allowed(0, true));
    }

    @Test
    void periods_hold_their_bounds() throws Exception
    {
        // Crontab hours include both ends: 08:00 and 09:30 pass, while 07:59 and 09:31 do not.
        SRPeriod crontab = SRPeriod.get(root_inst, param(EScenarioType.CRONTAB_PERIOD, "08:00-09:30 1111111 * * *"));
        assertFalse(crontab.is_allowed(at(2024, 1, 10, 7, 59)));
        assertTrue(crontab.is_allowed(at(2024, 1, 10, 8, 0)));
        assertTrue(crontab.is_allowed(at(2024, 1, 10, 9, 30)));
        assertFalse(crontab.is_allowed(at(2024, 1, 10, 9, 31)));

        // A range whose end comes before its start wraps past midnight; the day mask 1111100
        // admits Wednesday but not Saturday.
        SRPeriod night = SRPeriod.get(root_inst, param(EScenarioType.CRONTAB_PERIOD, "22:00-06:00 1111100 * * *"));
        assertTrue(night.is_allowed(at(2024, 1, 10, 23, 0)));   // Wednesday
        assertFalse(night.is_allowed(at(2024, 1, 10, 12, 0)));
        assertFalse(night.is_allowed(at(2024, 1, 13, 23, 0)));  // Saturday

        // Both dated ends are included, to the minute.
        SRPeriod simple = SRPeriod.get(root_inst, param(EScenarioType.SIMPLE_PERIOD, "12:30 01.02.2020-13:00 01.02.2020"));
        assertFalse(simple.is_allowed(at(2020, 2, 1, 12, 29)));
        assertTrue(simple.is_allowed(at(2020, 2, 1, 12, 30)));
        assertTrue(simple.is_allowed(at(2020, 2, 1, 13, 0)));
        assertFalse(simple.is_allowed(at(2020, 2, 1, 13, 1)));

        // An at-time period holds only within its own minute.
        SRPeriod at_time = SRPeriod.get(root_inst, param(EScenarioType.AT_TIME_PERIOD, "07:15"));
        assertTrue(at_time.is_allowed(at(2024, 1, 10, 7, 15)));
        assertFalse(at_time.is_allowed(at(2024, 1, 10, 7, 16)));
    }

    @Test
    void a_scenario_group_moved_to_another_location_is_a_changed_group() throws Exception
    {
        ScenarioGroup old_group = new ScenarioGroup(root_inst, fill(new wObject(), wDict.ID, 1, wDict.LOCATION_ID, 1, wDict.NAME, "g",
                wDict.DISABLED, false, wDict.SCENARIOS, array(wDict.SCENARIOS)));
        ScenarioGroup new_group = new ScenarioGroup(root_inst, fill(new wObject(), wDict.ID, 1, wDict.LOCATION_ID, 2, wDict.NAME, "g",
                wDict.DISABLED, false, wDict.SCENARIOS, array(wDict.SCENARIOS)));

        // The two groups differ only in location, and that alone makes them unequal.
        assertFalse(new_group.equals(old_group));
    }
}
