package calnera.listeners;

import calnera.Packet;
import calnera.enums.ELogType;
import calnera.enums.EProcResult;
import calnera.instances.Instance;
import calnera.interfaces.Interface;

import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

public abstract class InterfaceReceiver extends Thread implements
		InterfaceReceiveHandler {

	/** Default timeout */
	public static final long TIMEOUT = 5;

	/** Maximum number of received packets to accumulate */
	private static final int MAX_SIZE = 64;

	/** Max default buffer size */
	private static final int BUFFER_SIZE = 64 * 1024;

	/** List of received packets */
	private final ConcurrentHashMap<Object, Packet> packets = new ConcurrentHashMap<Object, Packet>();

	/** Queue of packets seq. number */
	private final LinkedList<Object> bps_list = new LinkedList<Object>();

	/** Instance */
	private Instance inst = null;

	/** Interface */
	private Interface iface = null;

	/** Enabled indicator */
	private volatile boolean enabled = true;

	/** Buffer size */
	private int buffer_size = BUFFER_SIZE;

	/**
	 * Constructor
	 * 
	 * @param l_inst
	 *            - Instance
	 * @param l_iface
	 *            - Interface
	 */
	public InterfaceReceiver(Instance l_inst, Interface l_iface) {
		this(l_inst, l_iface, BUFFER_SIZE);
	}

	/**
	 * Constructor
	 * 
	 * @param l_inst
	 *            - Instance
	 * @param l_iface
	 *            - Interface
	 * @param l_buffer_size
	 *            - Buffer size
	 */
	public InterfaceReceiver(Instance l_inst, Interface l_iface,
			int l_buffer_size) {
		super();
		setName("Bus receiver");
		inst = l_inst;
		iface = l_iface;
		if (null != iface) {
			// Registers this receiver as the interface handler before the thread is started.
			iface.set_handler(this);
		}
		buffer_size = l_buffer_size;
	}

	/**
	 * Run
	 */
	@Override
	public void run() {
		inst.log(getClass().getSimpleName() + " started");
		while (enabled) {
			try {
				Packet recv_packet = receive(buffer_size);
				// A null packet or result is logged and the loop goes on with no pause.
				if (null == recv_packet || null == recv_packet.get_result()) {
					inst.log(ELogType.ERR, "Interface "
							+ iface
							+ " not supported bus listening");
				} else if (EProcResult.OK == recv_packet.get_result()
						|| EProcResult.PARTIAL == recv_packet.get_result()) {
					// got_packet may return null to drop the packet.
					Packet _recv_packet = got_packet(recv_packet);
					if (null != _recv_packet) {
						add_received_packet(_recv_packet);
					}
				} else if (EProcResult.TIMEOUT == recv_packet.get_result()) {
					try {
						Thread.sleep(TIMEOUT);
					} catch (Exception ex) { }
				} else if (EProcResult.BAD_CONNECTION == recv_packet
						.get_result()) {
					inst.log(getClass().getSimpleName()
							+ " shutdown listener (got bad connection response)");
					// Ends the loop for good, so this thread finishes and is not restarted here.
					enabled = false;
				} else {
					// Any other result, including FAULT from receive, backs off for one second.
					try {
						Thread.sleep(1000);
					} catch (Exception ex) { }
				}
			} catch (Exception ex) {
				inst.log(ELogType.ERR, ex);
				try {
					Thread.sleep(1000);
				} catch (Exception e) { }
			}
		}
		inst.log(getClass().getSimpleName() + " stopped");
	}

	/**
	 * Add received packet to packets list
	 * 
	 * @param l_recv_packet
	 *            - Received packet
	 */
	public void add_received_packet(Packet l_recv_packet) {
		// Drop the oldest sequence numbers until fewer than MAX_SIZE remain; entries already taken
		// by get_packet stay in bps_list and still count toward this limit.
		synchronized (packets) {
			while (MAX_SIZE <= bps_list.size()) {
				packets.remove(bps_list.removeFirst());
			}
			if (null != l_recv_packet.get_seq_num()) {
				packets.put(l_recv_packet.get_seq_num(), l_recv_packet);
				bps_list.add(l_recv_packet.get_seq_num());
				// Wakes every get_packet caller blocked in packets.wait so each can look for its
				// own sequence number.
				packets.notifyAll();
			} else {
				inst.log(ELogType.ERR,
						"seq. num is null, packet:" + l_recv_packet.toString());
			}
		}
	}

	/**
	 * Send
	 * 
	 * @param l_reqv_bp
	 *            - Packet to send
	 * @return Transaction result
	 */
	public EProcResult send(Packet l_reqv_bp) {
		try {
			Packet packet = iface.communicate(l_reqv_bp, 0, false);
			// A missing packet or result is reported as INVALID_DATA; an exception as FAULT.
			return null != packet && null != packet.get_result() ? packet
					.get_result() : EProcResult.INVALID_DATA;
		} catch (Exception ex) {
			inst.log(ELogType.ERR, ex);
			return EProcResult.FAULT;
		}
	}

	/**
	 * Receive
	 * 
	 * @param l_expected_size
	 *            - Expected size
	 * @return Received packet
	 */
	public Packet receive(int l_expected_size) {
		try {
			return iface.communicate(null, l_expected_size, TIMEOUT, false);
		} catch (Exception ex) {
			inst.log(ELogType.ERR, ex);
			return new Packet(EProcResult.FAULT);
		}
	}

	/**
	 * Get packet. Wait response up to TIMEOUT
	 * 
	 * @param l_seq_num
	 *            - Packet sequence number
	 * @return Packet
	 */
	public Packet get_packet(Object l_seq_num) {
		return get_packet(l_seq_num, TIMEOUT);
	}

	/**
	 * Get packet
	 * 
	 * @param l_seq_num
	 *            - Packet sequence number
	 * @param l_timeout
	 *            - Timeout
	 * @return Packet
	 */
	public Packet get_packet(Object l_seq_num, long l_timeout) {
		long timestamp = System.currentTimeMillis();
		Packet result = null;
		try {
			// The limit is in milliseconds, so the default TIMEOUT of 5 waits about 5 ms; a limit
			// of zero or less returns null without looking.
			while (null == result
					&& System.currentTimeMillis() - timestamp < l_timeout) {
				synchronized (packets) {
					// Removing the packet means each sequence number is handed out at most once.
					result = packets.remove(l_seq_num);
					if (null == result) {
						// A single wait can run past the limit by up to 100 ms because the limit
						// is only checked again after waking.
						packets.wait(100);
					}
				}
			}
		} catch (Exception ex) {
			inst.log(ELogType.ERR, ex);
		}
		return result;
	}

	/**
	 * Echo thread for buffers
	 */
	public void echo() {
	};

	/**
	 * Get interface
	 * 
	 * @return Interface
	 */
	public Interface get_iface() {
		return iface;
	}

	/**
	 * GetInstance
	 * 
	 * @return Instance
	 */
	public Instance get_instance() {
		return inst;
	}

	/**
	 * Disable
	 */
	public void disable() {
		inst.log(getClass().getSimpleName() + " listener disable");
		// enabled is volatile so the receive loop sees this from another thread.
		enabled = false;
	}
}
