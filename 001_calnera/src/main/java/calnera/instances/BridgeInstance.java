/*
 * Serves as the base for device bridges that buffer outgoing and incoming bytes between threads.
 * tx_add queues data and wakes a thread waiting on monitor, while rx_add fills the receive buffer
 * and rx_pull drains it. Every buffer access happens under monitor. When a buffer is full, the
 * oldest bytes are dropped and counted as lost instead of blocking the caller. All three methods
 * do nothing while is_up is false.
 */
package calnera.instances;

import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.enums.ELogType;

import java.nio.ByteBuffer;

public abstract class BridgeInstance extends DeviceInstance
{
    protected int txBufferSize = 8192;
    protected int rxBufferSize = 8192;

    /**
     * These stay null until a subclass allocates them; while null, every tx_add and rx_add counts
     * its data as lost.
     */
    protected ByteBuffer tx_buffer = null;
    protected ByteBuffer rx_buffer = null;
    /**
     * tx_bytes counts every byte offered, including bytes later dropped, and rx_bytes counts only
     * bytes handed out by rx_pull.
     */
    protected long tx_bytes = 0;
    protected long rx_bytes = 0;
    protected long lost_tx_bytes = 0;
    protected long lost_rx_bytes = 0;
    protected final Object monitor = new Object();
    /**
     * Read without the lock as a quick exit, so it is volatile to make updates from set_is_up
     * visible at once.
     */
    protected volatile boolean is_up = false;

    public BridgeInstance(LogHandler log, DeviceStorage storage, long timeDelta)
    {
        super(log, storage, timeDelta);
    }

    public BridgeInstance(LogHandler log, DeviceStorage storage, long timeDelta, int rxBufferSize, int txBufferSize)
    {
        super(log, storage, timeDelta);
        this.txBufferSize = txBufferSize;
        this.rxBufferSize = rxBufferSize;
    }

    public abstract boolean touch();

    public void tx_add(byte[] l_data)
    {
        if (!is_up) return;

        synchronized (monitor)
        {
            if((null != tx_buffer) && (0 != tx_buffer.remaining()) )
            {
                int length = l_data.length;
                tx_bytes += length;

                // An oversized chunk keeps only its last txBufferSize bytes, which is why the put
                // below starts at offset l_data.length - length.
                if(l_data.length > txBufferSize)
                {
                    lost_tx_bytes += (length - txBufferSize);
                    length = txBufferSize;
                    log(ELogType.ERR, toString() + " huge tx data, skipped bytes:" + Integer.toString(l_data.length - length));
                }

                // Drops the oldest bytes to make room. With capacity 8192, position 8000 and 500
                // new bytes: 308 are counted lost, flip sets limit 8000, position becomes 500 -
                // 192 = 308, and compact leaves 7692 bytes with 500 free.
                if(tx_buffer.remaining() < l_data.length)
                {
                    lost_tx_bytes += (length - tx_buffer.remaining());
                    tx_buffer.flip();
                    tx_buffer.position(length - (tx_buffer.capacity() - tx_buffer.limit()));
                    tx_buffer.compact();
                }

                tx_buffer.put(l_data, l_data.length - length, length);
                // Wakes one thread waiting on monitor, so a sender can pick up the queued bytes.
                monitor.notify();
            }
            else
            {
                lost_tx_bytes += l_data.length;
            }
        }
    }

    /**
     * Drains everything buffered in one array and resets the buffer. It returns null when the
     * bridge is down or nothing is buffered.
     */
    public byte[] rx_pull()
    {
        byte[] result = null;

        if(!is_up) return result;

        synchronized (monitor)
        {
            if((null != rx_buffer) && (0 != rx_buffer.position()))
            {
                rx_buffer.flip();
                result = new byte[rx_buffer.limit()];
                rx_buffer.get(result);
                rx_buffer.clear();
                rx_bytes += result.length;
            }
        }

        return result;
    }

    /**
     * l_lost_bytes reports losses from the source and is added even when the buffer is missing or
     * full, but not while the bridge is down.
     */
    public void rx_add(byte[] l_data, int l_lost_bytes)
    {
        int length;

        if(!is_up) return;

        synchronized (monitor)
        {
            if((null != rx_buffer) && (0 != rx_buffer.remaining()))
            {
                length = l_data.length;

                if(l_data.length > rxBufferSize)
                {
                    lost_rx_bytes += (length - rxBufferSize);
                    length = rxBufferSize;
                    log(ELogType.ERR, toString() + " huge rx data, skipped bytes:" + Integer.toString(l_data.length - length));
                }

                // Same drop-oldest step as in tx_add.
                if(rx_buffer.remaining() < l_data.length)
                {
                    lost_rx_bytes += (length - rx_buffer.remaining());
                    rx_buffer.flip();
                    rx_buffer.position(length - (rx_buffer.capacity() - rx_buffer.limit()));
                    rx_buffer.compact();
                }

                rx_buffer.put(l_data, l_data.length - length, length);
            }
            else
            {
                lost_rx_bytes += l_data.length;
            }

            lost_rx_bytes += l_lost_bytes;
        }
    }

    public void set_is_up(boolean l_is_up)
    {
        is_up = l_is_up;
    }

    public boolean get_is_up()
    {
        return is_up;
    }
}
