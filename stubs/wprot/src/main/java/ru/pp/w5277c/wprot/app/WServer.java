// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.wPacket;

// Accepts connections on a listening link and answers each one's requests through the RecvHandler.
// l_min..l_max connections are served at once (one thread each); idle ones close after l_timeout ms.
public class WServer
{
  private final NetWLink listen;
  private final RecvHandler handler;
  private final LogHandler log;
  private final int timeout;
  private final ThreadPoolExecutor pool;
  private final HashSet<NetWLink> links=new HashSet<>();
  private volatile boolean running=true;

  public WServer(NetWLink l_listen,RecvHandler l_handler,int l_min,int l_max,int l_timeout)
  {
    listen=l_listen;
    handler=l_handler;
    log=l_listen.get_log();
    timeout=l_timeout;
    pool=new ThreadPoolExecutor(l_min,l_max,60,TimeUnit.SECONDS,new SynchronousQueue<>(),WReceiver.daemons("WServer worker"));
    Thread acceptor=new Thread(this::accept_loop,"WServer "+l_listen.get_remote());
    acceptor.setDaemon(true);
    acceptor.start();
  }

  private void accept_loop()
  {
    while(running)
    {
      try
      {
        NetWLink link=listen.accept(timeout);
        try {pool.execute(new Connection(link));}
        catch(RejectedExecutionException ex)
        {
          log.error("Too many connections, dropped "+link.get_remote());
          link.close();
        }
      }
      catch(Exception ex) {if(running) log.error(ex);}
    }
  }

  private class Connection extends WReceiver implements Runnable
  {
    private final NetWLink link;

    Connection(NetWLink l_link) {super(WServer.this.handler,WServer.this.log); link=l_link;}

    @Override
    public void run()
    {
      String remote=link.get_remote();
      synchronized(links) {links.add(link);}
      try
      {
        DataInputStream in=link.get_in();
        DataOutputStream out=link.get_out();
        while(running)
        {
          wPacket packet=wPacket.read(in);
          log.info("Recv from "+remote+": "+packet);
          if(!packet.is_reply()) serve(out,packet,remote);
        }
      }
      catch(EOFException|SocketTimeoutException ex) {log.info("Closed "+remote);}
      catch(Exception ex) {if(running) log.error("Connection "+remote+": "+ex);}
      try {link.close();} catch(IOException ex) {}
      synchronized(links) {links.remove(link);}
    }
  }

  public void shutdown()
  {
    running=false;
    try {listen.close();} catch(IOException ex) {}
    synchronized(links) {for(NetWLink link : links) try {link.close();} catch(IOException ex) {}}
    pool.shutdownNow();
  }
}
