// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HexFormat;

import ru.pp.w5277c.wprot.interfaces.ICode;

// A byte array, may be null
public class wBytes extends wObject
{
  private final byte[] value;

  public wBytes(ICode l_key,byte[] l_value) {super(l_key); value=l_value;}

  @Override
  public Object get_value() {return value;}

  @Override
  int get_type() {return BYTES;}

  @Override
  void write_payload(DataOutputStream l_out) throws IOException
  {
    l_out.writeInt(value.length);
    l_out.write(value);
  }

  @Override
  String value_string() {return null==value ? "null" : "0x"+HexFormat.of().formatHex(value);}
}
