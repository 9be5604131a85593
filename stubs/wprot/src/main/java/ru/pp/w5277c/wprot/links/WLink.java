// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.links;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// A byte link that trees and packets are read from and written to
public abstract class WLink
{
  protected DataInputStream in=null;
  protected DataOutputStream out=null;

  public abstract String get_remote();

  public DataInputStream get_in() throws IOException
  {
    if(null==in) throw new IOException("No input on "+get_remote());
    return in;
  }

  public DataOutputStream get_out() throws IOException
  {
    if(null==out) throw new IOException("No output on "+get_remote());
    return out;
  }

  public void flush() throws IOException {if(null!=out) out.flush();}

  public void close() throws IOException
  {
    if(null!=out) out.close();
    if(null!=in) in.close();
  }
}
