// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.app;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.ThreadFactory;

import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.wPacket;

// What receives packets on a link (a client, or a server's connection) and hands requests to a RecvHandler
public abstract class WReceiver
{
  protected final RecvHandler handler;
  protected final LogHandler log;

  protected WReceiver(RecvHandler l_handler,LogHandler l_log) {handler=l_handler; log=l_log;}

  protected void send(DataOutputStream l_out,wPacket l_packet) throws IOException
  {
    log.info("Send: "+l_packet);
    synchronized(l_out)
    {
      l_packet.write(l_out);
      l_out.flush();
    }
  }

  // answers one request through the handler; true when an answer was sent
  protected boolean serve(DataOutputStream l_out,wPacket l_packet,String l_remote) throws IOException
  {
    wPacket answer=null;
    try {answer=handler.recv(this,l_packet,l_remote);} catch(Exception ex) {log.error(ex);}
    if(null==answer) return false;
    answer.set_frame(l_packet.get_seq(),true);
    send(l_out,answer);
    return true;
  }

  static ThreadFactory daemons(String l_name)
  {
    return r ->
    {
      Thread t=new Thread(r,l_name);
      t.setDaemon(true);
      return t;
    };
  }
}
