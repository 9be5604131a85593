/*
 * Maps the numeric TYPE_ID of a controller order to a constant and back. Each constant carries its
 * wire id, and a static table filled once from values() at class load serves fromInt. An id that
 * is not in the table comes back as UNKNOWN (0xFFFF) rather than null.
 */
package ru.p5277.common;

import java.util.HashMap;

// Types of the controller orders (TYPE_ID of an order tree)
public enum EControllerOrderType
{
  LOCAL_PROJECT_READ(1),
  LOCAL_PROJECT_RESET(2),
  LOCAL_SCB_READ(3),
  LOCAL_SCB_RESET(4),
  CONFIGURATION_GET(5),
  CONFIGURATION_SET(6),
  DISCOVERY(7),
  INFO(8),
  FW_UPDATE(9),
  BRIDGE_LINK_ACTIVATED(10),
  BRIDGE_LINK_DEACTIVATED(11),
  BRIDGE_DATAPACKET(12),
  BRIDGE_CONNECT(13),
  BRIDGE_DISCONNECT(14),
  VERSION_UPDATE(15),
  SERVICE_EXEC(16),
  SERVER_BRIDGE(17),
  EXTERNAL_SCENARIO_EXEC(18),
  INQUIRE(19),
  PNP_DEVICES_ADD(20),
  SCENARIO_EVENT(21),
  // new constants above
  UNKNOWN(0xFFFF);

  private final int id;
  private static final HashMap<Integer,EControllerOrderType> ids=new HashMap<>();

  static
  {
    for(EControllerOrderType type : values()) ids.put(type.id,type);
  }

  EControllerOrderType(int l_id)
  {
    id=l_id;
  }

  public int get_id(){return id;}

  public static EControllerOrderType fromInt(int l_id)
  {
    EControllerOrderType result=ids.get(l_id);
    // Never null: an id such as 22 or -1 has no entry and gives UNKNOWN.
    return null==result ? UNKNOWN : result;
  }
}
