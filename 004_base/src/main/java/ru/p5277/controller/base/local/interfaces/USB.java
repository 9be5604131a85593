/*
 * Talks to a device over a serial port through jSerialComm. init only checks that a port name is
 * given. connect maps the params to baud rate, data bits, stop bits and parity, then opens the
 * port. communicate writes the request and does one blocking read of the expected size. Both are
 * synchronized, and close releases the port so a later connect reopens it by name.
 */
package ru.p5277.controller.base.local.interfaces;

import calnera.Packet;
import calnera.enums.EInterfaceType;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.enums.ESerialParity;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;

// Serial port SERIAL_PORT_NAME; baud rate and framing from the params (9600 8N1 where absent)
public class USB extends RealInterface
{
    private SerialPort port = null;

    public USB(c5277_instance l_root_inst)
    {
        super(l_root_inst, EInterfaceType.USB);
    }

    @Override
    public EProcResult init(HashMap<Integer, String> l_params)
    {
        super.init(l_params);
        // INVALID_DATA when no port name is set, because connect needs the name to pick the port.
        return (null == params.get(EParamType.SERIAL_PORT_NAME.get_id())) ? EProcResult.INVALID_DATA : EProcResult.OK;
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
            int parity;
            // Only EVEN and ODD select a parity bit; any other value, or an absent param, gives no
            // parity.
            switch(ESerialParity.fromInt(get_int(EParamType.SERIAL_PARITY, ESerialParity.DISABLED.get_id())))
            {
                case EVEN:
                    parity = SerialPort.EVEN_PARITY;
                    break;
                case ODD:
                    parity = SerialPort.ODD_PARITY;
                    break;
                default:
                    parity = SerialPort.NO_PARITY;
                    break;
            }
            port = SerialPort.getCommPort(params.get(EParamType.SERIAL_PORT_NAME.get_id()));
            port.setComPortParameters(get_int(EParamType.SERIAL_BAUDRATE, 9600), get_int(EParamType.SERIAL_DATABIT_QNT, 8),
                    (2 == get_int(EParamType.SERIAL_STOPBIT_QNT, 1)) ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT, parity);
            if(!port.openPort())
                throw new IOException("can't open " + port.getSystemPortName());
            connected.set(true);
            return EProcResult.OK;
        }
        catch(Exception ex)
        {
            log(false, ex);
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
            // writeBytes takes the length before the offset; a negative return means the write
            // failed.
            if((null != l_packet) && (0 > port.writeBytes(l_packet.get_data(), l_packet.get_length(), l_packet.get_offset())))
                throw new IOException("write to " + port.getSystemPortName() + " failed");

            byte[] data = new byte[Math.max(0, l_expected_size)];
            int length = 0;
            // No read when nothing is expected, so a write-only call does not wait.
            if(0 != data.length)
            {
                // In blocking mode readBytes waits until data.length bytes arrive or l_timeout +
                // EXTRA_TIMEOUT ms pass, so a short answer comes back with the count actually
                // read.
                port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, (int)(l_timeout + EXTRA_TIMEOUT), 0);
                length = port.readBytes(data, data.length);
                if(0 > length)
                    throw new IOException("read from " + port.getSystemPortName() + " failed");
            }
            return result(data, length, data.length);
        }
        catch(Exception ex)
        {
            return failed(l_silent, ex);
        }
    }

    /**
     * Reads a trimmed integer param; an absent one gives l_default. Unparsable text throws
     * NumberFormatException, which connect turns into BAD_CONNECTION.
     */
    private int get_int(EParamType l_type, int l_default)
    {
        String value = params.get(l_type.get_id());
        return (null == value) ? l_default : Integer.parseInt(value.trim());
    }

    @Override
    protected void close()
    {
        super.close();
        if(null != port)
            port.closePort();
        port = null;
    }

    @Override
    public String toString()
    {
        return super.toString() + " " + params.get(EParamType.SERIAL_PORT_NAME.get_id());
    }
}
