package ru.p5277.common;

import java.util.HashMap;

// Types of the downloadable content; path = the folder under cip/
public enum EContentType
{
  DEVICE_LIBRARY(1,"devices"),
  GATEWAY_LIBRARY(2,"gateways"),
  SERVICE_LIBRARY(3,"services"),
  INFORM_SCRIPT(4,"scripts"),
  LAST_VERSION(5,"version"),
  // new constants above
  ;

  private final int id;
  private final String path;
  private static final HashMap<Integer,EContentType> ids=new HashMap<>();

  static
  {
    for(EContentType type : values()) ids.put(type.id,type);
  }

  EContentType(int l_id,String l_path)
  {
    id=l_id;
    path=l_path;
  }

  public int get_id(){return id;}

  public String get_path(){return path;}

  // null for an unknown id
  public static EContentType fromInt(int l_id)
  {
    return ids.get(l_id);
  }
}
