// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.links;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// A link over streams (either may be null)
public class IOSWLink extends WLink
{
  public IOSWLink(InputStream l_in,OutputStream l_out)
  {
    if(null!=l_in) in=new DataInputStream(new BufferedInputStream(l_in));
    if(null!=l_out) out=new DataOutputStream(new BufferedOutputStream(l_out));
  }

  @Override
  public String get_remote() {return "stream";}
}
