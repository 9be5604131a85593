/*
 * Listens on a UDP port on a daemon thread, decodes each datagram into a wPacket and hands it to
 * LocalFunctionManager.exec with the sender as "/ip:port". Any non-null reply is encoded and sent
 * back to the sender's address. The constructor binds the socket and starts the loop at once;
 * shutdown stops it.
 */
package ru.p5277.controller.base.network;

import calnera.enums.ELogType;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.wPacket;

// Local requests as single datagrams (discovery broadcasts); answers go back to the sender
public class UDPServer
{
	private final c5277_instance root_inst;
	private final DatagramSocket socket;
	private volatile boolean enabled = true;

	public UDPServer(c5277_instance l_root_inst, int l_port) throws Exception
	{
		root_inst = l_root_inst;
		socket = new DatagramSocket(l_port);

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				listen();
			}
		}, "UDPServer");
		thread.setDaemon(true);
		thread.start();
		root_inst.log(ELogType.INF, "UDP server on port " + l_port);
	}

	private void listen()
	{
		// One buffer sized to the largest UDP payload is reused for every datagram; decoding uses
		// dp.getLength(), so bytes left over from a longer earlier datagram are ignored.
		byte[] buffer = new byte[65535];
		while(enabled)
		{
			try
			{
				DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
				socket.receive(dp);
				InetSocketAddress sender = (InetSocketAddress)dp.getSocketAddress();
				String remote_addr = "/" + sender.getAddress().getHostAddress() + ":" + sender.getPort();

				wPacket reply = LocalFunctionManager.exec(root_inst, wPacket.decode(dp.getData(), dp.getLength()), remote_addr);
				if(null != reply)
				{
					byte[] data = wPacket.encode(reply);
					socket.send(new DatagramPacket(data, data.length, sender));
				}
			}
			catch(Exception ex)
			{
				// After shutdown, closing the socket makes receive throw; the flag keeps that
				// expected exception out of the error log.
				if(enabled) root_inst.log(ELogType.ERR, ex);
			}
		}
	}

	public void shutdown()
	{
		// The flag is cleared before the close so the resulting receive exception is taken as a
		// stop, not an error.
		enabled = false;
		socket.close();
	}
}
