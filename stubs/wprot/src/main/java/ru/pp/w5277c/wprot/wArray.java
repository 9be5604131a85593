// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot;

import ru.pp.w5277c.wprot.interfaces.ICode;

// A list of nodes
public class wArray extends wObject
{
  public wArray() {}

  public wArray(ICode l_key) {super(l_key);}

  @Override
  int get_type() {return ARRAY;}
}
