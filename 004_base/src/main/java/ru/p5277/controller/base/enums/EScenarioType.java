/*
 * Maps the TYPE_ID of a scenario param to a rule type, and each type to the id of its group. The
 * ids are spaced by group: reasons 1-10, the external factor 20, periods 30-32, the condition 40,
 * the trigger 50, informs 60-64 and controls 70-74. fromInt looks an id up in a table filled from
 * values() at class load, and answers UNSUPPORTED for any id not there.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;

// Types of the scenario rules (TYPE_ID of a scenario param) and their groups
public enum EScenarioType
{
    UNSUPPORTED(0, null),

    INT_EXEC_REASON(1, EScenarioGroup.REASON),
    START_SCENARIO_GROUP(2, EScenarioGroup.REASON),
    STOP_SCENARIO_GROUP(3, EScenarioGroup.REASON),
    TIME_REASON(4, EScenarioGroup.REASON),
    MEASURES_UPDATE_REASON(5, EScenarioGroup.REASON),
    EVENT_REASON(6, EScenarioGroup.REASON),
    RANDOM_REASON(7, EScenarioGroup.REASON),
    DEVICE_REASON(8, EScenarioGroup.REASON),
    CONTROLLER_REASON(9, EScenarioGroup.REASON),
    PHRASE_REASON(10, EScenarioGroup.REASON),

    BLOCKER_FACTOR(20, EScenarioGroup.EXTERNAL_FACTORS),

    SIMPLE_PERIOD(30, EScenarioGroup.PERIOD),
    CRONTAB_PERIOD(31, EScenarioGroup.PERIOD),
    AT_TIME_PERIOD(32, EScenarioGroup.PERIOD),

    MEASURE_CONDITION(40, EScenarioGroup.CONDITION),

    COMMON_TRIGGER(50, EScenarioGroup.TRIGGER),

    NOBODY_INFORM(60, EScenarioGroup.INFORM),
    ONLY_ME_INFORM(61, EScenarioGroup.INFORM),
    EVERYBODY_INFORM(62, EScenarioGroup.INFORM),
    GROUP_INFORM(63, EScenarioGroup.INFORM),
    SCRIPT_INFORM(64, EScenarioGroup.INFORM),

    DEVICES_CONTROL(70, EScenarioGroup.CONTROL),
    SCENARIOS_EXEC_CONTROL(71, EScenarioGroup.CONTROL),
    SCENARIOS_STOP_CONTROL(72, EScenarioGroup.CONTROL),
    SHELL_EXEC_CONTROL(73, EScenarioGroup.CONTROL),
    EXTERNAL_SCENARIO_EXEC_CONTROL(74, EScenarioGroup.CONTROL);

    private final int id;
    /**
     * The group is kept as its numeric id, not as the enum, so get_group_id of UNSUPPORTED is 0, a
     * value no EScenarioGroup has.
     */
    private final int group_id;
    private static final HashMap<Integer, EScenarioType> ids = new HashMap<>();

    static
    {
        for(EScenarioType type : values())
            ids.put(type.id, type);
    }

    EScenarioType(int l_id, EScenarioGroup l_group)
    {
        id = l_id;
        group_id = (null == l_group) ? 0 : l_group.get_id(); // an unsupported type is in no group
    }

    public int get_id()
    {
        return id;
    }

    public int get_group_id()
    {
        return group_id;
    }

    public static EScenarioType fromInt(int l_id)
    {
        EScenarioType result = ids.get(l_id);
        // For example, 11 or 25 fall between the ranges and give UNSUPPORTED, whose group is 0.
        return (null == result) ? UNSUPPORTED : result;
    }
}
