package calnera.interfaces;

import calnera.Packet;
import calnera.enums.EGPIOMode;
import calnera.enums.EInterfaceType;
import calnera.enums.EProcResult;
import calnera.listeners.InterfaceReceiveHandler;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class Interface {

	/** Extra timeout */
	public static final long EXTRA_TIMEOUT = 20;

	/** Interface timeout */
	public static final long TIMEOUT = 300;

	/** Parameters */
	protected HashMap<Integer, String> params = new HashMap<Integer, String>();

	/** Connected indicator */
	protected AtomicBoolean connected = new AtomicBoolean(false);

	/** Receive handler */
	protected InterfaceReceiveHandler handler = null;

	/** Monitor */
	private final AtomicBoolean monitor = new AtomicBoolean(false);

	/** Timeout */
	protected long timeout = TIMEOUT;

	/** I/O type */
	protected EInterfaceType type;

	/**
	 * Constructor
	 * 
	 * @param l_type
	 *            - Interface type
	 * @param l_params
	 *            - Parameters
	 */
	public Interface(EInterfaceType l_type, HashMap<Integer, String> l_params) {
		type = l_type;
		params = l_params;
	}

	/**
	 * Constructor
	 * 
	 * @param l_type
	 *            - Interface type
	 * @param l_params
	 *            - Parameters
	 * @param l_timeout
	 *            - Timeout
	 */
	public Interface(EInterfaceType l_type,
			HashMap<Integer, String> l_params, Long l_timeout) {
		type = l_type;
		params = l_params;
		if (null != l_timeout) {
			timeout = l_timeout;
		}
	}

	/**
	 * Communicate
	 * 
	 * @param l_packet
	 *            - Packet to send, null to receive only
	 * @param l_expected_size
	 *            - Expected packet size
	 * @param l_silent_mode
	 *            - Silent mode
	 * @return Received packet, null on error reading
	 */
	public Packet communicate(Packet l_packet, int l_expected_size,
			boolean l_silent_mode) {
		return communicate(l_packet, l_expected_size, timeout, l_silent_mode);
	}

	/**
	 * Communicate
	 * 
	 * @param l_packet
	 *            - Packet to send, null to receive only
	 * @param l_expected_size
	 *            - Expected packet size
	 * @param l_interface_timeout
	 *            - Interface timeout
	 * @param l_silent
	 *            - Silent mode
	 * @return Received packet, null on error reading
	 */
	public abstract Packet communicate(Packet l_packet, int l_expected_size,
			long l_interface_timeout, boolean l_silent);

	/**
	 * Connect
	 * 
	 * @param l_params
	 *            - Parameters map
	 * @return Connection result
	 */
	public abstract EProcResult connect(HashMap<Integer, String> l_params);

	/**
	 * Disconnect
	 * 
	 * @return Disconnection result
	 */
	public abstract EProcResult disconnect();

	/**
	 * Flush all unreaded data
	 * 
	 * @return Flush result
	 */
	public EProcResult flush() {
		return EProcResult.UNSUPPORTED;
	}

	/**
	 * GPIO open
	 * 
	 * @param l_num
	 *            - GPIO number
	 * @param l_mode
	 *            - GPIO mode
	 * @return GPIO open result
	 */
	public EProcResult gpio_open(int l_num, EGPIOMode l_mode) {
		return EProcResult.UNSUPPORTED;
	}

	/**
	 * GPIO set
	 * 
	 * @param l_num
	 *            - GPIO number
	 * @param l_state
	 *            - GPIO state
	 */
	public void gpio_set(int l_num, boolean l_state) {
	}

	/**
	 * GPIO get
	 * 
	 * @param l_num
	 *            - GPIO number
	 * @return GPIO state
	 */
	public boolean gpio_get(int l_num) {
		return false;
	}

	/**
	 * GPIO close
	 * 
	 * @param l_num
	 *            - GPIO number
	 * @return GPIO close result
	 */
	public EProcResult gpio_close(int l_num) {
		return EProcResult.UNSUPPORTED;
	}

	/**
	 * Set handler
	 * 
	 * @param l_handler
	 *            - Receive handler
	 */
	public void set_handler(InterfaceReceiveHandler l_handler) {
		handler = l_handler;
	}

	/**
	 * Get handler
	 * 
	 * @return Receive handler
	 */
	public InterfaceReceiveHandler get_handler() {
		return handler;
	}

	/**
	 * Get parameters
	 * 
	 * @return Parameters
	 */
	public HashMap<Integer, String> get_params() {
		return params;
	}

	/**
	 * Get connected indicator
	 * 
	 * @return Connected indicator
	 */
	public AtomicBoolean get_connected() {
		return connected;
	}

	/**
	 * Set connected indicator
	 * 
	 * @param l_connected
	 *            - Connected indicator
	 */
	public void set_connected(boolean l_connected) {
		connected.set(l_connected);
	}

	/**
	 * Lock
	 * 
	 * @param l_timeout
	 *            - Timeout
	 * 
	 * @return Lock result (true - aquired, false - otherwise)
	 */
	public boolean lock(int l_timeout) {
		boolean result = true;
		long timestamp = System.currentTimeMillis();
		while (!monitor.compareAndSet(false, true)) {
			synchronized (monitor) {
				if (0 == l_timeout
						|| System.currentTimeMillis() - timestamp <= l_timeout) {
					try {
						monitor.wait(0 == l_timeout ? 100 : l_timeout);
					} catch (Exception ex) { }
				} else {
					result = false;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Is locked
	 * 
	 * @return Is locked
	 */
	public boolean is_locked() {
		return monitor.get();
	}

	/**
	 * Unlock
	 */
	public void unlock() {
		synchronized (monitor) {
			monitor.set(false);
			monitor.notifyAll();
		}
	}

	/**
	 * Get type
	 * 
	 * @return Type
	 */
	public EInterfaceType get_type() {
		return type;
	}

	/**
	 * Get timeout
	 * 
	 * @return Timeout
	 */
	public long get_timeout() {
		return timeout;
	}

	/**
	 * Create new interface instance
	 * 
	 * @return New interface instance
	 * @throws Exception
	 *             on error
	 */
	public Interface create_instance() throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public String toString() {
		return type.toString();
	}

}
