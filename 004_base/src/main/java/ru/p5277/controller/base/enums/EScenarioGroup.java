/*
 * Numbers the scenario rule groups from 1 to 7. EScenarioType keeps these ids as each rule type's
 * group, with 0 meaning no group.
 */
package ru.p5277.controller.base.enums;

// Groups of the scenario rules
public enum EScenarioGroup
{
    REASON(1),
    EXTERNAL_FACTORS(2),
    PERIOD(3),
    CONDITION(4),
    TRIGGER(5),
    INFORM(6),
    CONTROL(7);

    private final int id;

    EScenarioGroup(int l_id)
    {
        id = l_id;
    }

    public int get_id()
    {
        return id;
    }
}
