/*
 * Marks a command as coming from a scenario: it fixes the source to SCENARIO and the timestamp to
 * 0, and keeps the scenario only for toString.
 */
package ru.p5277.controller.base.local.commands;

import calnera.enums.ECommandSource;
import calnera.enums.ECommandType;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;

// A command of a scenario's control (Device.exec takes it only in SCENARIOS mode)
public class CommandByScenario extends Command
{
    /**
     * May be null, in which case toString omits the " by " suffix.
     */
    private final Scenario scenario;

    public CommandByScenario(c5277_instance l_root_inst, ECommandType l_type, long l_device_id, int l_channel_num, byte[] l_param, Scenario l_scenario)
    {
        super(l_root_inst, ECommandSource.SCENARIO, l_type, l_device_id, l_channel_num, l_param, 0);
        scenario = l_scenario;
    }

    @Override
    public String toString()
    {
        return super.toString() + (null == scenario ? "" : " by " + scenario);
    }
}
