/*
 * Runs worker threads that poll the devices queued on one controller interface. Callers queue
 * devices with add_device, forced ones first. Each worker takes a device that no other worker
 * holds, runs interrogate on it and releases it; the queue monitor guards forced, queue and busy.
 * interrogate connects, runs pending orders and commands, inquires, disconnects and stores a
 * datashot, then either forces the communicator or hands the measures to the BY_CLIENT handler.
 * start must follow construction, and disable ends the loops and empties both lists.
 */
package ru.p5277.controller.base.data;

import calnera.enums.ECommandType;
import calnera.enums.ELogType;
import calnera.enums.ENetworkStatus;
import calnera.enums.EProcResult;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.orders.EPROrder;
import ru.p5277.controller.base.local.orders.Order;

// Polls the devices queued on one controller interface, one device at a time per worker (a bus has one)
public class Interrogator
{
    private final c5277_instance root_inst;
    private final String uniq_key;
    private final RealInterface iface;
    /**
     * The threads are created in the constructor but run only after start; their count is how many
     * devices can be polled at once.
     */
    private final Thread[] workers;
    /**
     * forced and queue are both guarded by the monitor of queue. A device sits in at most one of
     * them, since a forced add removes it from queue and a plain add skips a device already in
     * either.
     */
    private final LinkedList<Device> forced = new LinkedList<>();
    private final LinkedList<Device> queue = new LinkedList<>();
    /**
     * Holds the devices some worker is polling right now; take skips them, so two workers never
     * poll one device at the same time.
     */
    private final HashSet<Device> busy = new HashSet<>();
    /**
     * volatile so the workers see disable without taking the lock.
     */
    private volatile boolean enabled = true;

    public Interrogator(c5277_instance l_root_inst, String l_uniq_key, RealInterface l_iface)
    {
        this(l_root_inst, l_uniq_key, l_iface, 1);
    }

    public Interrogator(c5277_instance l_root_inst, String l_uniq_key, RealInterface l_iface, int l_workers)
    {
        root_inst = l_root_inst;
        uniq_key = l_uniq_key;
        iface = l_iface;
        workers = new Thread[l_workers];
        // toString already works here because uniq_key was set above. The threads are named
        // "Interrogator <key>#0", "#1" and so on.
        for(int num = 0; num < l_workers; num++)
            workers[num] = new Thread(this::work, toString() + "#" + num);
    }

    public void start()
    {
        for(Thread worker : workers)
            worker.start();
    }

    public void disable()
    {
        enabled = false;
        // Clearing under the lock and calling notifyAll wakes idle workers, which then see enabled
        // as false and leave the loop. A worker inside interrogate first finishes its current
        // device.
        synchronized(queue)
        {
            forced.clear();
            queue.clear();
            queue.notifyAll();
        }
        if(null != iface)
            iface.disconnect();
    }

    // A forced request goes before the others
    public void add_device(Device l_device, boolean l_forced)
    {
        synchronized(queue)
        {
            if(l_forced)
            {
                // A forced request moves the device out of the plain queue, so it is polled once
                // and ahead of every plain entry.
                queue.remove(l_device);
                if(!forced.contains(l_device))
                    forced.add(l_device);
            }
            else if(!forced.contains(l_device) && !queue.contains(l_device))
                queue.add(l_device);
            queue.notifyAll();
        }
    }

    public RealInterface get_iface()
    {
        return iface;
    }

    private void work()
    {
        while(enabled)
        {
            Device device;
            synchronized(queue)
            {
                // Forced devices are tried first. A busy forced device does not hold up the
                // others, because take moves past it.
                device = take(forced);
                if(null == device)
                    device = take(queue);
                if(null == device)
                {
                    try
                    {
                        // Waits until add_device, disable or a finished device calls notifyAll,
                        // since a device leaving busy may now be takable. An interrupt is ignored,
                        // and the loop checks enabled again.
                        queue.wait();
                    }
                    catch(InterruptedException ex) {}
                    continue;
                }
            }
            try
            {
                interrogate(device);
            }
            catch(Throwable ex)
            {
                root_inst.log(ELogType.ERR, toString(), ex);
            }
            finally
            {
                // busy is cleared in finally so that a throwing interrogate does not keep the
                // device from later polls. notifyAll wakes workers that found only this device and
                // waited.
                synchronized(queue)
                {
                    busy.remove(device);
                    queue.notifyAll();
                }
            }
        }
    }

    // Next device of the list that no other worker holds
    private Device take(LinkedList<Device> l_list)
    {
        for(Iterator<Device> it = l_list.iterator(); it.hasNext();)
        {
            Device device = it.next();
            if(!busy.contains(device))
            {
                // Removing the device from the list and marking it busy happen together under the
                // caller's lock on queue.
                it.remove();
                busy.add(device);
                return device;
            }
        }
        return null;
    }

    // connect, orders, commands, inquiry, disconnect, datashot: a fault in one step (a library's Error too) does not stop the next ones
    private void interrogate(Device l_device)
    {
        // A fresh datashot collects this round's data. It is replaced by the device's current one
        // when inquiry answers SENSELESS or ASYNC_WAIT.
        Datashot datashot = new Datashot(root_inst);
        ENetworkStatus status;

        try
        {
            // If connect throws, the orders and commands below are skipped, but the inquiry,
            // disconnect and datashot steps still run.
            l_device.connect(false);
            for(Order order : l_device.pull_orders())
            {
                try
                {
                    if(order instanceof EPROrder)
                        ((EPROrder)order).run(l_device);
                    else
                        root_inst.log(ELogType.ERR, toString(), "unsupported order " + order.toString());
                }
                catch(Throwable ex)
                {
                    root_inst.log(ELogType.ERR, toString(), ex);
                }
            }
            Command command;
            while(null != (command = l_device.get_commands_container().poll()))
            {
                try
                {
                    // SET_TIMER commands are scheduled and all others are executed at once. Only
                    // an OK result counts as success, and a command that throws is given false.
                    EProcResult epr = (ECommandType.SET_TIMER == command.getType()) ? l_device.schedule(command) : l_device.exec(command);
                    command.set_result(EProcResult.OK == epr);
                }
                catch(Throwable ex)
                {
                    root_inst.log(ELogType.ERR, toString(), ex);
                    command.set_result(false);
                }
            }
        }
        catch(Throwable ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
        }
        try
        {
            // REJECTED maps to INIT_FAULT, and any result not listed here maps to UNSTABLE.
            switch(l_device.inquiry(datashot))
            {
                case OK:
                    status = ENetworkStatus.OK;
                    break;
                case INVALID_DATA:
                    status = ENetworkStatus.INVALID_DATA;
                    break;
                case FAULT:
                    status = ENetworkStatus.FAULT;
                    break;
                case REJECTED:
                    status = ENetworkStatus.INIT_FAULT;
                    break;
                case SENSELESS:
                case ASYNC_WAIT:
                    status = null; // no data of its own now: the current datashot stays
                    break;
                default:
                    status = ENetworkStatus.UNSTABLE;
                    break;
            }
        }
        catch(Throwable ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
            // An inquiry that throws still yields a new datashot, marked FAULT.
            status = ENetworkStatus.FAULT;
        }
        try
        {
            l_device.disconnect(false);
        }
        catch(Throwable ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
        }
        // The inquiry time is stamped after disconnect, whatever the outcome of the earlier steps.
        l_device.set_inq_timestamp(root_inst.get_current_time());

        // With a null status the device's current datashot is set back unchanged; otherwise the
        // new one carries the mapped network status.
        if(null == status)
            datashot = l_device.get_datashot();
        else
            datashot.set_network_status(status);
        l_device.set_datashot(datashot);

        Project project = root_inst.getConfig().getProject();
        // If there is no project, or the controller type is anything but BY_CLIENT, the
        // communicator is forced. For BY_CLIENT, the full measures go to the registered handler
        // instead.
        if((null == project) || (EControllerType.BY_CLIENT != project.get_controller().get_type()))
        {
            if(null != root_inst.getCommunicator())
                root_inst.getCommunicator().force();
        }
        else
        {
            InformEventHandler me_handler = root_inst.get_me_handler();
            if(null != me_handler)
                me_handler.measures_event(l_device.getId(), datashot.get_full_measures());
        }
    }

    @Override
    public String toString()
    {
        return "Interrogator " + uniq_key;
    }
}
