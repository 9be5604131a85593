// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import ru.pp.w5277c.wprot.interfaces.ICode;

// A UTF-8 string, may be null
public class wString extends wObject
{
  private final String value;

  public wString(ICode l_key,String l_value) {super(l_key); value=l_value;}

  @Override
  public Object get_value() {return value;}

  @Override
  int get_type() {return STRING;}

  @Override
  void write_payload(DataOutputStream l_out) throws IOException
  {
    byte[] data=value.getBytes(StandardCharsets.UTF_8);
    l_out.writeInt(data.length);
    l_out.write(data);
  }

  @Override
  String value_string() {return null==value ? "null" : "\""+value+"\"";}
}
