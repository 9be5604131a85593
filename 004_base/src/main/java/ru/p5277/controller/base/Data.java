/*
 * Collects pending controller state into one DATA object for an outgoing body, then acknowledges
 * whatever was sent. The append method gathers uninformed orders, per-location device datashots,
 * finished commands, datapacket copies, inform messages and, if logging is on, log records, and
 * remembers each item it took. The set_informed method uses those remembered items to remove or
 * mark them in their owners, so it must run after append on the same instance. The datashot and
 * command lookups also read state that append fills in.
 */
package ru.p5277.controller.base;

import calnera.enums.ELogType;
import calnera.enums.EProcResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.Datapacket;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.EPROrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.informs.InformMessage;
import ru.p5277.controller.base.log.LogRecord;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class Data
  {
    /**
     * Root instance that supplies the configuration, the communicator and the log; every other
     * member reads through it.
     */
    private c5277_instance root_inst=null;
    private LinkedList<InformMessage> messages=new LinkedList<>(); // Для помечания сообщений как отправленных
    private LinkedList<Order> orders=new LinkedList<>(); // Для помечания ордеров как уведомленных
    /**
     * Stays null until append fetches it from the project, so set_informed and get_datashot need
     * append to have run first.
     */
    private HashMap<Location,HashMap<Device,Datashot>> datashots=null;
    private HashMap<Device,List<Command>> device_commands=new HashMap<>(); // Для помечания команд как уведомленных
    private HashMap<Device,LinkedList<Datapacket>> device_datapackets=new HashMap<>(); // Для помечания пакетов данных как уведомленных
    private List<LogRecord> log_records=null;
    
    /**
     * Taken when the object is built and passed to EPROrder.informed in set_informed, so every
     * order in one batch is acknowledged with the same time.
     */
    private long timestamp=System.currentTimeMillis();

    public Data(c5277_instance l_root_inst)
      {
      root_inst=l_root_inst;
      }


    /**
     * Adds nothing to l_wbody when every section is empty or l_wbody is null, but the collected
     * items are still remembered for set_informed. Any exception is logged and the rest of the
     * build is abandoned.
     */
    public void append(wObject l_wbody)
      {
      try
        {
        wObject w_data=new wObject(wDict.DATA);

        datashots=root_inst.getConfig().getProject().get_datashots();

        wArray worders=new wArray(wDict.ORDERS);
        for(Order order:root_inst.getCommunicator().get_orders_copy())
          {
          // An EPROrder already marked informed is neither sent nor remembered, so set_informed
          // will not process it again.
          if((order instanceof EPROrder) && ((EPROrder)order).is_informed()) continue;
          orders.add(order);
          worders.add(order.get_wobjs());
          }
        if(!worders.isEmpty()) w_data.add(worders);

        wArray w_locations=new wArray(wDict.LOCATIONS);
        for(Location location:root_inst.getConfig().getProject().get_locations().values())
          {

          wObject jlocation=new wObject();
          jlocation.add(new wNumber(wDict.ID,location.getId()));
          wArray w_devices=new wArray(wDict.DEVICES);
          jlocation.add(w_devices);

          for(Device device:location.get_devices().values())
            {
            if(!device.get_enabled()) continue; // Устройство отключено
            
            wObject w_device=new wObject();
            
            // Expects the datashot map to hold an entry for every location; a datashot is written
            // only if present and not yet informed.
            if(null!=datashots.get(location).get(device) && !datashots.get(location).get(device).is_informed())
              datashots.get(location).get(device).get_wobj(w_device);

            wArray jcommands=new wArray(wDict.COMMANDS);
            synchronized(device.get_commands_container())
              {
                for(Command command:device.get_commands_container().get_commands_copy())
                {
                  // Only commands that have a result are remembered for removal; a command without
                  // an id is removed later but never sent.
                  if(null!=command.get_result())
                    {
                    List<Command> tmp=device_commands.get(device);
                    
                    if(null==tmp)
                      {
                        tmp=new ArrayList<>();
                        device_commands.put(device,tmp);
                      }
                    
                    tmp.add(command);
                    
                      if(null!=command.get_id())
                      jcommands.add(command.get_wobjs());
                    }
                }
              }
            if(!jcommands.isEmpty()) w_device.add(jcommands);

            wArray w_datapackets=new wArray(wDict.DATAPACKETS);
            LinkedList<Datapacket> dc=device.get_datapackets_copy();
            if(null!=dc)
              {
              // The copy is stored as it is, so set_informed removes exactly the packets that were
              // serialized here.
              device_datapackets.put(device, dc);

              for(Datapacket datapacket:device_datapackets.get(device))
                w_datapackets.add(datapacket.get_wobjs());
              if(!w_datapackets.isEmpty()) w_device.add(w_datapackets);
              }

            // The id is added only after the content check, so a device with nothing to report is
            // left out entirely.
            if(!w_device.isEmpty())
              {
              w_device.add(new wNumber(wDict.ID,device.getId()));
              w_devices.add(w_device);
              }
            }
            wArray w_messages=new wArray(wDict.MESSAGES);
            
            LinkedList<InformMessage> ims=root_inst.getCommunicator().get_ims(location.getId());
            if((null!=ims) && !ims.isEmpty())
              {
              // Locks the communicator's list while iterating, and each message is kept in
              // messages for set_informed.
              synchronized(ims)
                {
                for(InformMessage im:ims)
                  {
                  messages.add(im);
                  w_messages.add(im.get_wobjs());
                  }
                }
              }
            if(!w_messages.isEmpty())
              {
              jlocation.add(w_messages);
              }
            
            // A location is sent only if it has at least one reporting device or a message, e.g.
            // one with two idle devices and no messages is skipped.
            if(w_devices.isEmpty() && w_messages.isEmpty()) continue;
            
            w_locations.add(jlocation);
          }
        if(!w_locations.isEmpty()) w_data.add(w_locations);
        
        if(root_inst.getConfig().getProject().get_controller().is_logging())
        {
        wArray w_logs=new wArray(wDict.LOG);
        log_records=root_inst.get_log().get_records();
        if(null!=log_records)
          {
          for(LogRecord log_record:log_records)
            w_logs.add(log_record.get_wobjs());
          }
        if(!w_logs.isEmpty()) w_data.add(w_logs);
        }
        
        if(!w_data.isEmpty() && (null!=l_wbody)) l_wbody.add(w_data);

      } catch (Exception ex) {root_inst.log(ELogType.ERR,ex);}
      }

    /**
     * Failures are logged, and any steps already done are not undone.
     */
    public void set_informed()
      {
      try {
        if(!orders.isEmpty())
          {
          LinkedList<Order> _orders=new LinkedList<>();

          for(Order order:orders)
            {
            if(order instanceof EPROrder)
              {
                // An EPROrder is removed only when informed accepts the batch timestamp and its
                // result is no longer IN_ORDER. Any other order is removed as soon as it was sent
                // once.
                if(((EPROrder)order).informed(timestamp) && (EProcResult.IN_ORDER!=((EPROrder)order).get_epr())) _orders.add(order);
              }
            else _orders.add(order);
            }

          if(!_orders.isEmpty())
            root_inst.getCommunicator().remove_orders(_orders);
          }
        
        // Marks every datashot in the project map as informed, not only those sent, iterating over
        // a copy of each location's values.
        for(Location location:datashots.keySet())
          for(Datashot datashot:new LinkedList<>(datashots.get(location).values()))
            datashot.set_informed();
        
        for(Device device:device_commands.keySet())
          device.get_commands_container().remove_commands(device_commands.get(device));
        
        for(Device device:device_datapackets.keySet())
          device.remove_datapackets(device_datapackets.get(device));
        
        // Messages accumulated across all locations are acknowledged in one call.
        root_inst.getCommunicator().set_ims_informed(messages);
        
        // Log records are acknowledged only when append read them, which happens only with logging
        // enabled.
        if(null!=log_records) root_inst.get_log().set_informed(log_records);
        
        } catch (Exception ex) {root_inst.log(ELogType.ERR,ex);}
      }
    
    /**
     * Linear search by location id and then device id in the map loaded by append. Returns null
     * when no pair matches.
     */
    public Datashot get_datashot(long l_location_id,long l_device_id)
      {
      for(Location location:datashots.keySet())
        if(l_location_id==location.getId())
          {
          HashMap<Device,Datashot> tmp=datashots.get(location);
          for(Device device:tmp.keySet())
            if(l_device_id==device.getId()) return tmp.get(device);
          }
      
      return null;
      }

    /**
     * Returns the list of finished commands recorded for the device during append, or null if that
     * device had none.
     */
    public List<Command> get_commands(long l_device_id)
      {
      // Карта команд индексирована устройствами, поэтому ищем устройство по идентификатору
      for(Device device:device_commands.keySet())
        if(l_device_id==device.getId()) return device_commands.get(device);
      
      return null;
      }
  }
