/*
 * Talks to a device over a TCP client socket at the host and port read from the init params.
 * connect opens the socket with a 3 s connect timeout and turns off Nagle's algorithm. communicate
 * writes the request, then reads until the expected byte count arrives or the time runs out. Both
 * are synchronized, so one exchange at a time uses the socket, and close drops it so the next
 * connect starts fresh.
 */
package ru.p5277.controller.base.local.interfaces;

import calnera.Packet;
import calnera.enums.EInterfaceType;
import calnera.enums.EProcResult;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;

// TCP client socket to IP_ADDR:NET_PORT
public class TCP_IP extends RealInterface
{
    private static final int CONNECT_TIMEOUT = 3000;

    private Socket socket = null;

    public TCP_IP(c5277_instance l_root_inst)
    {
        super(l_root_inst, EInterfaceType.TCP_IP);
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
        // When init with the new params does not return OK, no socket is made and INVALID_DATA
        // comes back.
        if((null != l_params) && (EProcResult.OK != init(l_params)))
            return EProcResult.INVALID_DATA;

        try
        {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, net_port), CONNECT_TIMEOUT);
            socket.setTcpNoDelay(true);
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
            {
                socket.getOutputStream().write(l_packet.get_data(), l_packet.get_offset(), l_packet.get_length());
                socket.getOutputStream().flush();
            }

            // A negative size counts as zero: then nothing is read and the result has length 0.
            byte[] data = new byte[Math.max(0, l_expected_size)];
            int length = 0;
            // One deadline covers all partial reads: with l_timeout 500, three short reads
            // together get at most 500 + EXTRA_TIMEOUT ms.
            long deadline = System.currentTimeMillis() + l_timeout + EXTRA_TIMEOUT;
            while(length < data.length)
            {
                long left = deadline - System.currentTimeMillis();
                // Stops before setSoTimeout could get 0, which the socket would take as no timeout
                // at all.
                if(0 >= left)
                    break;
                socket.setSoTimeout((int)left);
                int count;
                try
                {
                    count = socket.getInputStream().read(data, length, data.length - length);
                }
                catch(SocketTimeoutException ex)
                {
                    break;
                }
                // read gives -1 when the peer closed the stream; the IOException sends this case
                // to failed().
                if(0 > count)
                    throw new IOException("closed by " + host + ":" + net_port);
                length += count;
            }
            if((null != l_packet) && (0 == length) && (0 < data.length))
                close(); // no answer in time: a late one must not be read as the next request's
            // A partial answer is passed on as it is: 3 of 8 bytes by the deadline give
            // result(data, 3, 8).
            return result(data, length, data.length);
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
        try
        {
            if(null != socket)
                socket.close();
        }
        catch(Exception ex) {}
        socket = null;
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + host + ":" + net_port;
    }
}
