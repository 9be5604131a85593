/*
 * Talks to a device over a connected UDP socket at the host and port from the init params.
 * communicate sends the request as one datagram and collects incoming datagrams in rx until it
 * holds the expected byte count or the deadline passes. It hands out the first expected bytes and
 * keeps the rest in rx for the next call. connect clears rx, so bytes left from an earlier
 * connection are not handed out.
 */
package ru.p5277.controller.base.local.interfaces;

import calnera.Packet;
import calnera.enums.EInterfaceType;
import calnera.enums.EProcResult;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;

// UDP socket to IP_ADDR:NET_PORT; a datagram's bytes left over by one read are taken by the next
public class UDP_IP extends RealInterface
{
    private static final int MAX_DATAGRAM = 65535;

    private DatagramSocket socket = null;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    public UDP_IP(c5277_instance l_root_inst)
    {
        super(l_root_inst, EInterfaceType.UDP_IP);
    }

    @Override
    public EProcResult init(HashMap<Integer, String> l_params)
    {
        super.init(l_params);
        return read_address();
    }

    // l_params (when not null) replace the init params
    @Override
    public synchronized EProcResult connect(HashMap<Integer, String> l_params)
    {
        if(connected.get())
            return EProcResult.OK;
        if((null != l_params) && (EProcResult.OK != init(l_params)))
            return EProcResult.INVALID_DATA;

        try
        {
            socket = new DatagramSocket();
            // Connecting fixes the peer, so send needs no address and receive takes only datagrams
            // from that peer.
            socket.connect(new InetSocketAddress(host, net_port));
            rx.reset();
            connected.set(true);
            return EProcResult.OK;
        }
        catch(Exception ex)
        {
            log(false, host + ":" + net_port + " " + ex);
            close();
            return EProcResult.BAD_CONNECTION;
        }
    }

    @Override
    public synchronized Packet communicate(Packet l_packet, int l_expected_size, long l_timeout, boolean l_silent)
    {
        if(!connected.get())
            return new Packet(EProcResult.BAD_CONNECTION);

        try
        {
            if(null != l_packet)
                socket.send(new DatagramPacket(l_packet.get_data(), l_packet.get_offset(), l_packet.get_length()));

            int expected = Math.max(0, l_expected_size);
            // One buffer of the largest datagram size is reused for every receive; its bytes are
            // copied into rx before the next receive overwrites them.
            byte[] buffer = new byte[MAX_DATAGRAM];
            long deadline = System.currentTimeMillis() + l_timeout + EXTRA_TIMEOUT;
            while(rx.size() < expected)
            {
                long left = deadline - System.currentTimeMillis();
                // Stops before setSoTimeout could get 0, which would mean waiting without limit.
                if(0 >= left)
                    break;
                socket.setSoTimeout((int)left);
                DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
                try
                {
                    socket.receive(datagram);
                }
                catch(SocketTimeoutException ex)
                {
                    break;
                }
                rx.write(datagram.getData(), datagram.getOffset(), datagram.getLength());
            }

            byte[] data = rx.toByteArray();
            // With expected 4 and one 10-byte datagram, the loop ends at once and length is 4. The
            // 6 remaining bytes are written back into rx, and a following call expecting 6 returns
            // them without receiving. With expected 0 nothing is taken and rx keeps all its bytes.
            int length = Math.min(expected, data.length);
            rx.reset();
            rx.write(data, length, data.length - length);
            return result(data, length, expected);
        }
        catch(Exception ex)
        {
            return failed(l_silent, ex);
        }
    }

    @Override
    protected void close()
    {
        super.close();
        if(null != socket)
            socket.close();
        socket = null;
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + host + ":" + net_port;
    }
}
