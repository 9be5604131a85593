package ru.p5277.controller.base.local.commands;

import calnera.events.CommandEvent;

import ru.p5277.controller.base.c5277_instance;

// A command the device reports it got (an event), with its result
public class CommandByDevice extends Command
{
    public CommandByDevice(c5277_instance l_root_inst, long l_device_id, CommandEvent l_event, boolean l_result)
    {
        super(l_root_inst, l_event.get_source(), l_event.get_command_type(), l_device_id, l_event.get_channel_num(), l_event.get_param(), l_event.get_timestamp());
        set_result(l_result);
    }
}
