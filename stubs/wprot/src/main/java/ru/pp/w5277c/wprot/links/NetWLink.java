// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.links;

import java.io.IOException;

import ru.pp.w5277c.wprot.LogHandler;

// A network link: a client link to host:port, or a listening link that accepts connection links
public abstract class NetWLink extends WLink
{
  protected final String host;
  protected final int port;
  protected final int timeout;
  protected final LogHandler log;

  protected NetWLink(String l_host,int l_port,int l_timeout,LogHandler l_log)
  {
    host=l_host;
    port=l_port;
    timeout=l_timeout;
    log=l_log;
  }

  public LogHandler get_log() {return log;}

  // opens a client link (no-op when open)
  public abstract void connect() throws IOException;

  public abstract boolean is_connected();

  // waits for the next connection on a listening link; its reads time out after l_timeout ms
  public abstract NetWLink accept(int l_timeout) throws IOException;
}
