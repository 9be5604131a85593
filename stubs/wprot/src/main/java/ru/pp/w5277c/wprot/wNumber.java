// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot;

import java.io.DataOutputStream;
import java.io.IOException;

import ru.pp.w5277c.wprot.interfaces.ICode;

// A signed 64-bit number (booleans as 0/1), may be null
public class wNumber extends wObject
{
  private final Long value;
  private final boolean bool;

  public wNumber(ICode l_key,long l_value) {this(l_key,(Number)l_value);}

  public wNumber(ICode l_key,boolean l_value) {super(l_key); value=l_value ? 1L : 0L; bool=true;}

  public wNumber(ICode l_key,Number l_value) {super(l_key); value=null==l_value ? null : l_value.longValue(); bool=false;}

  // made from a boolean (kept on the wire)
  public boolean is_boolean() {return bool;}

  @Override
  public Object get_value() {return value;}

  @Override
  int get_type() {return bool ? BOOLEAN : NUMBER;}

  @Override
  void write_payload(DataOutputStream l_out) throws IOException {l_out.writeLong(value);}

  @Override
  String value_string() {return bool ? String.valueOf(0!=value) : String.valueOf(value);}
}
