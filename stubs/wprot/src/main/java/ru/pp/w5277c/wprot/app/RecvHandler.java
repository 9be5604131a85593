// Stands in for the maker's wire-protocol library ru.pp.w5277c.wprot (not available here).
package ru.pp.w5277c.wprot.app;

import ru.pp.w5277c.wprot.wPacket;

// Answers a request received on a link; null = no answer
public interface RecvHandler
{
  wPacket recv(WReceiver l_receiver,wPacket l_packet,String l_remote_addr) throws Exception;
}
