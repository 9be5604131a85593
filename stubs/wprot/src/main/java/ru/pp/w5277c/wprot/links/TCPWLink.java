// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.links;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import ru.pp.w5277c.wprot.LogHandler;

// TCP: a client link (connect() opens it; timeout = connect timeout, reads wait for data),
// a listening link, or an accepted connection (its reads time out)
public class TCPWLink extends NetWLink
{
  private Socket socket=null;
  private ServerSocket server=null;

  public TCPWLink(String l_host,int l_port,int l_timeout,LogHandler l_log) {super(l_host,l_port,l_timeout,l_log);}

  public TCPWLink(int l_listen_port,int l_timeout,LogHandler l_log) throws IOException
  {
    super(null,l_listen_port,l_timeout,l_log);
    server=new ServerSocket(l_listen_port);
    log.info("Listening on TCP port "+l_listen_port);
  }

  private TCPWLink(Socket l_socket,int l_timeout,LogHandler l_log) throws IOException
  {
    super(l_socket.getInetAddress().getHostAddress(),l_socket.getPort(),l_timeout,l_log);
    l_socket.setSoTimeout(l_timeout);
    open(l_socket);
  }

  private void open(Socket l_socket) throws IOException
  {
    l_socket.setTcpNoDelay(true);
    in=new DataInputStream(new BufferedInputStream(l_socket.getInputStream()));
    out=new DataOutputStream(new BufferedOutputStream(l_socket.getOutputStream()));
    socket=l_socket;
  }

  @Override
  public synchronized void connect() throws IOException
  {
    if(is_connected()) return;
    Socket s=new Socket();
    try
    {
      s.connect(new InetSocketAddress(host,port),timeout);
      s.setKeepAlive(true);
      open(s);
    }
    catch(IOException ex)
    {
      s.close();
      throw ex;
    }
    log.info("Connected to "+get_remote());
  }

  @Override
  public boolean is_connected() {return null!=socket && !socket.isClosed();}

  @Override
  public NetWLink accept(int l_timeout) throws IOException {return new TCPWLink(server.accept(),l_timeout,log);}

  @Override
  public String get_remote()
  {
    if(null!=server) return "/0.0.0.0:"+port;
    return (null==socket ? host : "/"+socket.getInetAddress().getHostAddress())+":"+port;
  }

  @Override
  public synchronized void close() throws IOException
  {
    if(null!=server) server.close();
    if(null!=socket) socket.close();
  }
}
