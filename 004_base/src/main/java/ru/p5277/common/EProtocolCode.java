/*
 * Gives the 16-bit request and result codes of the wire packets as constants, which implement
 * ICode through get_id. fromId turns a received number back into a constant through a table built
 * from values() when the class loads. It returns UNKNOWN for any id that no constant has.
 */
package ru.p5277.common;

import java.util.HashMap;

import ru.pp.w5277c.wprot.interfaces.ICode;

// Request and result codes of the wire packets (16 bits)
public enum EProtocolCode implements ICode
{
  // results: OK..NOT_EMPTY; requests: local clients (ECHO..CNTR_ORDER), server link (INFORM..SERVER_BRIDGE)
  OK(1),
  FAULT(2),
  ABSENT(3),
  ACCESS_DENIED(4),
  INVALID_SESSION(5),
  INVALID_PARAMS(6),
  UNSUPPORTED(7),
  SENSELESS(8),
  NOT_EMPTY(9),
  ECHO(10),
  LOGIN(11),
  LOGOUT(12),
  CNTR_DISCOVERY(13),
  LOCATION_SELECT(14),
  CNTR_DATA_GET(15),
  COMMAND(16),
  DEVICE_RENAME(17),
  DEVICE_REPLACE(18),
  PROJECT_READ(19),
  PROJECT_APPLY(20),
  SCENARIO_GROUP_HEADERS(21),
  SCENARIO_GROUP_GET(22),
  SCENARIO_GROUP_DELETE(23),
  SCENARIO_GROUP_APPLY(24),
  CNTR_ORDER(25),
  INFORM(26),
  CNTR_INFORM(27),
  PROJECT_GET(28),
  SCB_GET(29),
  DOWNLOAD(30),
  SERVER_BRIDGE(31),
  // new constants above
  UNKNOWN(0xFFFF);

  private final int id;
  private static final HashMap<Integer,EProtocolCode> ids=new HashMap<>();

  static
  {
    for(EProtocolCode code : values()) ids.put(code.id,code);
  }

  EProtocolCode(int l_id)
  {
    id=l_id;
  }

  @Override
  public int get_id(){return id;}

  public static EProtocolCode fromId(int l_id)
  {
    // Only the low 16 bits are looked up. So 0x10001 (65537) finds OK (1), and -1 becomes 0xFFFF,
    // which is UNKNOWN's own id.
    EProtocolCode result=ids.get(l_id&0xFFFF);
    return null==result ? UNKNOWN : result;
  }
}
