/*
 * Turns a numeric id into a running instance of a dynamically loaded class; subclasses supply the
 * class lookup and storage. create_instance builds a file mask from the id, asks get_class for the
 * class and constructs it reflectively with the root instance's log and time delta. Failures are
 * logged and returned as null.
 */
package ru.p5277.controller.base;

import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.Utils;
import calnera.enums.ELogType;
import calnera.instances.Instance;

import ru.p5277.common.EContentType;

public abstract class Loader
  {
  public static final String FILETYPE=".jar";
  public static final String PACKETNAME="root.";
  
    public abstract DeviceStorage getDeviceStorage(long id);
    public abstract Class get_class(EContentType type,String filemask) throws Exception;
    public abstract void put_class(EContentType type,String filemask,byte[] data) throws Exception;

    /**
     * Holds a library's content type, file mask and timestamp, with no setters.
     */
    public static class LibId
      {
      private EContentType type=null;
      private String filemask=null;
      private long timestamp=0;
      
      public LibId(EContentType l_type,String l_filemask,long l_timestamp)
        {
        type=l_type;
        filemask=l_filemask;
        timestamp=l_timestamp;
        }
      
      public EContentType get_type(){return type;}
      
      public String get_filemask(){return filemask;}
      
      public long get_timestamp(){return timestamp;}
      }
    
    
    
    public Instance create_instance(EContentType l_type,long l_id,DeviceStorage storage,c5277_instance l_root_inst)
      {
      // Joins the bits above the low 16 and the low 16 bits, each hex-encoded after an x, so id
      // 0x00030007 gives x + Short2Hex(3) + x + Short2Hex(7).
      String file_mask="x"+Utils.Short2Hex((int)(l_id>>16))+"x"+Utils.Short2Hex((int)(l_id&0x0ffff));

      try
        {
        Class cl=get_class(l_type,file_mask);
        
        if(null!=cl)
          {
          Instance inst=null;
          
          // Device libraries need a (LogHandler, DeviceStorage, long) constructor; every other
          // type needs (LogHandler, long).
          if(EContentType.DEVICE_LIBRARY==l_type)
            inst=(Instance)cl.getDeclaredConstructor(LogHandler.class,DeviceStorage.class,Long.TYPE).newInstance(l_root_inst.get_log(),storage,l_root_inst.get_time_delta());
          else
            inst=(Instance)cl.getDeclaredConstructor(LogHandler.class,Long.TYPE).newInstance(l_root_inst.get_log(),l_root_inst.get_time_delta());
          
          l_root_inst.log(ELogType.DBG,"Loader","Loading "+l_type.toString()+" "+cl.getSimpleName()+" done");
          
          return inst;
        
          }
      
        } catch (Exception ex) {l_root_inst.log(ELogType.ERR,"Loader",ex);}
      
      // Reached when get_class returns null and after a caught exception.
      l_root_inst.log(ELogType.DBG,"Loader","Loading "+l_type.toString()+" "+file_mask+" failure");
      
      return null;
      }
   
  }
