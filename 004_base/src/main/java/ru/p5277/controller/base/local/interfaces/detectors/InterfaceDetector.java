/*
 * Watches the serial ports on a background thread that rescans every second. Each scan compares
 * the system's port names with the ifaces map. A vanished port has its interrogator disabled, its
 * handlers told and its USB interface disconnected. A new port gets a USB interface, and its
 * handlers are asked for a gateway UID. The handlers lock also guards ifaces, so attach, dettach
 * and a scan never overlap. Nothing is scanned until start; type only appears in the name.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import calnera.enums.EInterfaceType;
import calnera.enums.ELogType;
import calnera.enums.EParamType;
import calnera.listeners.InterfaceDetectHandler;

import com.fazecast.jSerialComm.SerialPort;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.local.interfaces.USB;

// Polls the serial ports and tells the attached handlers which came (found) and which went (lost); a port whose handler names a gateway's UID gets an interrogator for that gateway
public class InterfaceDetector
{
    private static final long PERIOD = 1000;

    private final c5277_instance root_inst;
    private final EInterfaceType type;
    private final HashMap<String, USB> ifaces = new HashMap<>(); // present ports by name
    private final HashSet<InterfaceDetectHandler> handlers = new HashSet<>();
    private final Object mutex = new Object();
    /**
     * run loops only while this still holds its own thread, so clearing or replacing it ends the
     * old loop.
     */
    private volatile Thread thread = null;

    public InterfaceDetector(c5277_instance l_root_inst, EInterfaceType l_type)
    {
        root_inst = l_root_inst;
        type = l_type;
    }

    public synchronized void start()
    {
        if(null == thread)
        {
            thread = new Thread(this::run, toString());
            thread.start();
        }
    }

    /**
     * Clears thread and wakes the waiting loop, so it exits without waiting out the rest of its
     * period.
     */
    public synchronized void disable()
    {
        thread = null;
        synchronized(mutex)
        {
            mutex.notifyAll();
        }
    }

    // l_new_only: only the ports that come later; otherwise the present ones are found for it at once
    public void attach(InterfaceDetectHandler l_handler, boolean l_new_only)
    {
        synchronized(handlers)
        {
            handlers.add(l_handler);
            if(!l_new_only)
            {
                // Runs under the handlers lock, so a scan cannot change ifaces meanwhile; each
                // present port may get an interrogator here.
                for(USB iface : ifaces.values())
                    found(l_handler, iface);
            }
        }
    }

    public void dettach(InterfaceDetectHandler l_handler)
    {
        synchronized(handlers)
        {
            handlers.remove(l_handler);
        }
    }

    private void run()
    {
        while(Thread.currentThread() == thread)
        {
            try
            {
                scan();
            }
            catch(Exception ex)
            {
                // A failed scan is logged and the loop goes on after the next period.
                root_inst.log(ELogType.ERR, toString(), ex);
            }
            synchronized(mutex)
            {
                try
                {
                    mutex.wait(PERIOD);
                }
                catch(InterruptedException ex) {}
            }
        }
    }

    private void scan()
    {
        HashSet<String> names = new HashSet<>();
        for(SerialPort port : SerialPort.getCommPorts())
            names.add(port.getSystemPortName());

        synchronized(handlers)
        {
            // Iterates a copy of the names because entries are removed from ifaces inside the
            // loop.
            for(String name : new LinkedList<>(ifaces.keySet()))
            {
                if(!names.contains(name))
                {
                    USB iface = ifaces.remove(name);
                    root_inst.log(ELogType.INF, toString(), "lost " + name);
                    // The interrogator is keyed by the interface's toString, the same key found()
                    // adds it under.
                    Interrogator interrogator = root_inst.getConfig().getProject().get_controller().remove_interrogator(iface.toString());
                    if(null != interrogator)
                        interrogator.disable();
                    // Handlers are called over a copy, so one that attaches or detaches during the
                    // call does not break the loop. A handler's exception is logged and the rest
                    // are still told.
                    for(InterfaceDetectHandler handler : new LinkedList<>(handlers))
                    {
                        try
                        {
                            handler.lost(iface);
                        }
                        catch(Exception ex)
                        {
                            root_inst.log(ELogType.ERR, toString(), ex);
                        }
                    }
                    // Disconnected only after every handler has been told of the loss.
                    iface.disconnect();
                }
            }
            for(String name : names)
            {
                if(!ifaces.containsKey(name))
                {
                    USB iface = new USB(root_inst);
                    HashMap<Integer, String> params = new HashMap<>();
                    params.put(EParamType.SERIAL_PORT_NAME.get_id(), name);
                    // Only the port name is set, so a later connect with null params uses 9600
                    // 8N1.
                    iface.init(params);
                    ifaces.put(name, iface);
                    root_inst.log(ELogType.INF, toString(), "found " + name);
                    for(InterfaceDetectHandler handler : new LinkedList<>(handlers))
                        found(handler, iface);
                }
            }
        }
    }

    // The handler answers the UID of the gateway on this port: the port's interrogator serves that gateway
    void found(InterfaceDetectHandler l_handler, USB l_iface)
    {
        try
        {
            // A null answer means no handler claimed the port, and no interrogator is made.
            String addr = l_handler.found(l_iface);
            if(null != addr)
            {
                root_inst.log(ELogType.INF, toString(), l_iface.toString() + " -> " + addr);
                // The interrogator gets a set with the one returned UID; it is started only when
                // add_interrogator returns one.
                Interrogator interrogator = root_inst.getConfig().getProject().get_controller().add_interrogator(l_iface.toString(), l_iface, new HashSet<>(Set.of(addr)));
                if(null != interrogator)
                    interrogator.start();
            }
        }
        catch(Exception ex)
        {
            root_inst.log(ELogType.ERR, toString(), ex);
        }
    }

    @Override
    public String toString()
    {
        return "InterfaceDetector " + type;
    }
}
