// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.app;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

// One link that carries requests both ways: request() sends ours and waits for the answer,
// the peer's requests go to the RecvHandler (each on a worker thread). Connects on demand, again after a failure.
public class WClient extends WReceiver
{
  private final NetWLink link;
  private final int timeout;
  private final HashMap<Integer,CompletableFuture<wPacket>> pending=new HashMap<>();
  private final ExecutorService workers=Executors.newCachedThreadPool(daemons("WClient worker"));
  private DataOutputStream out=null;
  private int seq=0;
  private volatile boolean running=true;

  public WClient(NetWLink l_link,int l_timeout,RecvHandler l_handler)
  {
    super(l_handler,l_link.get_log());
    link=l_link;
    timeout=l_timeout;
  }

  public void set_dicts(ICode l_codes,ICode l_keys) {wObject.set_dicts(l_codes,l_keys);}

  public boolean is_connected() {return link.is_connected();}

  private synchronized DataOutputStream connect() throws IOException
  {
    if(!running) throw new IOException("Client is shut down");
    if(null==out || !link.is_connected())
    {
      link.connect();
      DataInputStream in=link.get_in();
      DataOutputStream o=link.get_out();
      out=o;
      Thread reader=new Thread(() -> read_loop(in,o),"WClient reader");
      reader.setDaemon(true);
      reader.start();
    }
    return out;
  }

  private void read_loop(DataInputStream l_in,DataOutputStream l_out)
  {
    try
    {
      while(true)
      {
        wPacket packet=wPacket.read(l_in);
        log.info("Recv: "+packet);
        if(packet.is_reply())
        {
          CompletableFuture<wPacket> answer;
          synchronized(pending) {answer=pending.remove(packet.get_seq());}
          if(null!=answer) answer.complete(packet);
        }
        else workers.execute(() ->
        {
          try {serve(l_out,packet,link.get_remote());} catch(IOException ex) {drop(l_out,ex);}
        });
      }
    }
    catch(Exception ex) {drop(l_out,ex);}
  }

  // closes the connection that l_out belongs to (when still current) and fails its waiting requests
  private synchronized void drop(DataOutputStream l_out,Exception l_ex)
  {
    if(l_out!=out) return;
    out=null;
    if(running) log.error("Link "+link.get_remote()+" lost: "+l_ex);
    try {link.close();} catch(IOException ex) {}
    ArrayList<CompletableFuture<wPacket>> waiting;
    synchronized(pending)
    {
      waiting=new ArrayList<>(pending.values());
      pending.clear();
    }
    for(CompletableFuture<wPacket> answer : waiting) answer.completeExceptionally(new IOException("Link lost"));
  }

  public wPacket request(wPacket l_req) throws Exception
  {
    DataOutputStream o=connect();
    CompletableFuture<wPacket> answer=new CompletableFuture<>();
    int id;
    synchronized(pending)
    {
      seq=(seq+1)&0xFFFF;
      id=seq;
      pending.put(id,answer);
    }
    try
    {
      l_req.set_frame(id,false);
      send(o,l_req);
      return answer.get(timeout,TimeUnit.MILLISECONDS);
    }
    catch(TimeoutException ex)
    {
      drop(o,ex);
      throw new IOException("No answer in "+timeout+" ms: "+l_req);
    }
    catch(IOException ex)
    {
      drop(o,ex);
      throw ex;
    }
    catch(ExecutionException ex) {throw (Exception)ex.getCause();}
    finally {synchronized(pending) {pending.remove(id);}}
  }

  public void shutdown()
  {
    running=false;
    synchronized(this) {drop(out,null);}
    workers.shutdownNow();
  }
}
