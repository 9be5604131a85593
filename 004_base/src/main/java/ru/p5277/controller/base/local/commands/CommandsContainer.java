package ru.p5277.controller.base.local.commands;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import ru.p5277.controller.base.c5277_instance;

// Commands of one device (kept per device id across project reloads): the held ones until reported, the pending queue, the SET_TIMER tasks
public class CommandsContainer
{
    private final LinkedList<Command> commands = new LinkedList<>(); // held until their result is reported
    private final LinkedList<Command> pending = new LinkedList<>();  // to execute, in order
    private final HashMap<Integer, LinkedList<TimerTask>> tasks = new HashMap<>(); // by channel
    private Timer timer = null;

    public CommandsContainer(c5277_instance l_root_inst)
    {
    }

    public synchronized void add(Command l_command)
    {
        add(l_command, true);
    }

    // l_exec false: only held (a command the device itself reports)
    public synchronized void add(Command l_command, boolean l_exec)
    {
        if(!commands.contains(l_command))
            commands.add(l_command);
        if(l_exec && !pending.contains(l_command))
            pending.add(l_command);
    }

    public synchronized void addAll(Collection<Command> l_commands)
    {
        for(Command command : l_commands)
            add(command, true);
    }

    // Next command to execute, null when none; its executor sets its result
    public synchronized Command poll()
    {
        return pending.poll();
    }

    public synchronized LinkedList<Command> get_commands_copy()
    {
        return new LinkedList<>(commands);
    }

    // Reported ones, also from the queue if it has its result there (a launcher's EXECUTE that a scenario took); a command queued again meanwhile stays
    public synchronized void remove_commands(List<Command> l_commands)
    {
        for(Command command : l_commands)
        {
            if(null != command.get_result())
                pending.remove(command);
            if(!pending.contains(command))
                commands.remove(command);
        }
    }

    // The channel's pending commands end with result false, its timer tasks are dropped
    public synchronized void cancel(int l_channel_num)
    {
        for(Command command : new LinkedList<>(pending))
        {
            if(l_channel_num == command.get_channel_num())
            {
                pending.remove(command);
                command.set_result(false);
            }
        }
        remove_schedule_tasks(l_channel_num);
    }

    // SET_TIMER: l_begin after l_begin_delay, l_end (nullable) l_end_delay later; replaces the channel's earlier tasks
    public synchronized void add_schedule_task(int l_channel_num, TimerTask l_begin, long l_begin_delay, TimerTask l_end, long l_end_delay)
    {
        remove_schedule_tasks(l_channel_num);
        if(null == timer)
            timer = new Timer("Commands timer", true);

        LinkedList<TimerTask> channel_tasks = new LinkedList<>();
        channel_tasks.add(l_begin);
        timer.schedule(l_begin, l_begin_delay);
        if(null != l_end)
        {
            channel_tasks.add(l_end);
            timer.schedule(l_end, l_begin_delay + l_end_delay);
        }
        tasks.put(l_channel_num, channel_tasks);
    }

    public synchronized void remove_schedule_tasks(int l_channel_num)
    {
        LinkedList<TimerTask> channel_tasks = tasks.remove(l_channel_num);
        if(null != channel_tasks)
        {
            for(TimerTask task : channel_tasks)
                task.cancel();
        }
    }

    // The device is disabled: its timer tasks stop; held and pending commands stay for the device that takes the container over
    public synchronized void shutdown()
    {
        for(Integer channel_num : new LinkedList<>(tasks.keySet()))
            remove_schedule_tasks(channel_num);
        if(null != timer)
            timer.cancel();
        timer = null;
    }
}
