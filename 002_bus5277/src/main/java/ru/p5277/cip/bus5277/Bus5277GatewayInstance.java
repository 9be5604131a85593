/*
 * Connects to devices behind a bus gateway by tunnelling requests as framed Bus5277 packets over
 * the gateway's own interface. init starts two timers: one polls every 100 ms for addresses
 * flagged by the gateway and passes newly flagged ones to the handler; the other sends the
 * wall-clock time every 15 s. get_next_iface returns an Interface whose communicate either wraps a
 * small request in one COMM packet or runs an open, buffer write, exchange, buffer read and close
 * sequence. Every device request in these methods goes through _communicate, which holds the
 * interface lock while it reads a 2-byte header and then the rest of the frame. scan_bus walks
 * UID_SCAN steps and then reads INFO for each UID found.
 */
package ru.p5277.cip.bus5277;

import calnera.DeviceInfo;
import calnera.GatewayHandler;
import calnera.LogHandler;
import calnera.Packet;
import calnera.enums.EInterfaceType;
import calnera.enums.ELogType;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.enums.ESerialParity;
import calnera.instances.ControllerInstance;
import calnera.instances.GatewayESInstance;
import calnera.instances.Instance;
import calnera.interfaces.Interface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;

import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public abstract class Bus5277GatewayInstance extends GatewayESInstance {

    /**
     * Matches decimal bus addresses 1 to 126 with no leading zeros: "7" and "126" match, while
     * "0", "05" and "127" do not.
     */
    protected static final String REG_BUAS_ADDR = "^[1-9]$|^([1-9][0-9])$|^1(([0-1][0-9])|(2[0-6]))$";

    /**
     * Set in init only when the parent is a ControllerInstance; otherwise it stays null.
     */
    protected ControllerInstance ci = null;

    public Bus5277GatewayInstance(LogHandler l_log, long l_time_delta) {
        super(l_log, l_time_delta);
    }

    @Override
    public EProcResult init(Instance l_parent_instance, GatewayHandler l_handler, Interface l_iface, HashMap<Integer, String> l_params) {
        // Timers are started only when the parent init returned OK or SENSELESS; any other parent
        // result is returned unchanged.
        EProcResult result = super.init(l_parent_instance, l_handler, l_iface, l_params);
        if (EProcResult.OK == result
            || EProcResult.SENSELESS == result) {
            try {
                if (null != l_parent_instance
                    && l_parent_instance instanceof ControllerInstance) {
                    ci = (ControllerInstance) l_parent_instance;
                }
                //=== EXTRA SCAN ===
                if (null != es_timer) {
                    // A repeated init cancels the previous timer first, so two extra-scan timers
                    // never poll the bus at once.
                    es_timer.cancel();
                }
                es_timer = new Timer("ES timer");
                es_task = new ESTimerTask();
                // First run after 100 ms, then every 100 ms at a fixed rate.
                es_timer.scheduleAtFixedRate(es_task, 100, 100);
                //=== TIME SYNC ===
                if (null != ts_timer) {
                    ts_timer.cancel();
                }
                ts_timer = new Timer("TS timer");
                ts_task = new TSTimerTask();
                // The first sync is sent 15 s after init, then every 15 s.
                ts_timer.scheduleAtFixedRate(ts_task, 15000, 15000);
                //=== default ===
                result = EProcResult.OK;
            } catch (Exception ex) {
                log(ELogType.ERR, ex);
                result = EProcResult.FAULT;
            }
        }
        return result;
    }

    public Interface get_next_iface(Integer l_parent_iface_num, final EInterfaceType l_eit, final Integer l_iface_num, final HashMap<Integer, String> l_params) {
        // The returned Interface takes its timeout from the gateway interface and has no link of
        // its own: connect and disconnect go to the gateway's iface, and communicate tunnels
        // through it.
        Interface result = new Interface(l_eit, l_params, iface.get_timeout()) {

            @Override
            public EProcResult connect(HashMap<Integer, String> l_params) {
                // The parameters given to this connect are ignored; the gateway interface is
                // connected with null parameters.
                return Bus5277GatewayInstance.this.iface.connect(null);
            }

            @Override
            public Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent_mode) {
                Packet result = new Packet(EProcResult.UNSUPPORTED);
                try {
                    // l_eit is fixed when the Interface is created, so every call on this object
                    // takes the same branch.
                    if (EInterfaceType.BUS5277 == l_eit) {
                        // Small, fast exchanges use one COMM round trip. A 10-byte request
                        // expecting 8 bytes with a 20 ms timeout goes this way; a 40-byte request,
                        // or a 50 ms timeout, takes the open and exchange sequence below.
                        if (l_reqv_packet.get_length() <= 36
                            && l_expected_size <= 36
                            && l_timeout <= 20
                            ) {
                            //=====COMM IMMEDIATE=======================================
                            Bus5277Packet reqv_b5p = new Bus5277Packet(EFunc.COMM, 0, new BodyComm((Bus5277Packet) l_reqv_packet));
                            Bus5277Packet resp_b5p = _communicate(reqv_b5p, 80, false, 1);
                            // Here the device response code is checked, not just the transport
                            // result, and a non-OK reply is returned to the caller as it stands.
                            if (EResp.OK != resp_b5p.get_resp()) {
                                return resp_b5p;
                            }
                            int resp_length = ((BodyRaw) resp_b5p.get_body()).get_length();
                            result.set(new byte[resp_length], resp_length);
                            BodyRaw raw = (BodyRaw) resp_b5p.get_body();
                            System.arraycopy(raw.get_data(), 0, result.get_data(), 0, resp_length);
                            try {
                                // The COMM reply body holds the tunnelled device packet, which is
                                // parsed into a new Bus5277Packet; if parsing throws, an empty
                                // packet marked FAULT is returned.
                                result = new Bus5277Packet(new Packet(raw.get_data(), raw.get_length()));
                                result.set_result(EProcResult.OK);
                            } catch (Exception ex) {
                                result = new Bus5277Packet();
                                result.set_result(EProcResult.FAULT);
                            }
                        } else {
                            //=====IFACE_OPEN===========================================
                            Bus5277Packet reqv_b5p = new Bus5277Packet(EFunc.IFACE_OPEN, 0, new BodyIfaceOpen(l_eit, null == l_iface_num ? 0 : l_iface_num.byteValue()));
                            Bus5277Packet resp_b5p = _communicate(reqv_b5p, 20, false, 1);
                            if (EProcResult.OK != resp_b5p.get_result()) {
                                return resp_b5p;
                            }
                            //=====BUFFER_WRITE=========================================
                            if (l_reqv_packet.get_length() > 32) {
                                for (int data_offset = 0; data_offset < l_reqv_packet.get_length(); data_offset += 31) {
                                    int part_length = l_reqv_packet.get_length() - data_offset >= 31 ? 31 : l_reqv_packet.get_length() - data_offset;
                                    reqv_b5p = new Bus5277Packet(EFunc.BUFFER_WRITE, 0, new BodyBufferWriteData(l_reqv_packet.get_data(), data_offset, data_offset, part_length));
                                    resp_b5p = _communicate(reqv_b5p, 40, false, 1);
                                    if (EProcResult.OK != resp_b5p.get_result()) {
                                        // On a failed chunk the opened interface is closed before
                                        // the error is returned, so the gateway is not left with
                                        // it open.
                                        _communicate(new Bus5277Packet(EFunc.IFACE_CLOSE, 0), 40, false, 1);
                                        return resp_b5p;
                                    }
                                }
                            }
                            //=====IFACE_COMM===========================================
                            reqv_b5p = new Bus5277Packet(EFunc.IFACE_COMM, 0, new BodyIfaceComm(
                                l_reqv_packet.get_length(),
                                l_expected_size,
                                (int) l_timeout,
                                l_reqv_packet.get_length() <= 32 ? l_reqv_packet.get_data() : null
                            ));
                            // The wait is the device timeout plus 40 ms of margin: a 100 ms
                            // timeout waits 140 ms.
                            resp_b5p = _communicate(reqv_b5p, 20 + (int) l_timeout + 20, false, 1);
                            if (EProcResult.OK != resp_b5p.get_result()) {
                                _communicate(new Bus5277Packet(EFunc.IFACE_CLOSE, 0), 40, false, 1);
                                // Any failed exchange is reported as INVALID_DATA, whatever the
                                // transport result was.
                                resp_b5p.set_result(EProcResult.INVALID_DATA);
                                return resp_b5p;
                            }
                            //===== response exists =========
                            int resp_length = ((BodyRaw) resp_b5p.get_body()).get_byte();
                            if (0 != resp_length) {
                                result.set(new byte[resp_length], resp_length);
                                // Replies over 32 bytes are read back from the buffer in 31-byte
                                // chunks: a 40-byte reply is read as bytes 0 to 30 and then 31 to
                                // 39.
                                if (resp_length > 32) {
                                    //===== BUFFER_READ =========
                                    for (int data_offset = 0; data_offset < resp_length; data_offset += 31) {
                                        int part_length = resp_length - data_offset >= 31 ? 31 : resp_length - data_offset;
                                        reqv_b5p = new Bus5277Packet(EFunc.BUFFER_READ, 0, new BodyBufferReadData(data_offset, part_length));
                                        resp_b5p = _communicate(reqv_b5p, 40, false, 1);
                                        if (EProcResult.OK != resp_b5p.get_result()) {
                                            _communicate(new Bus5277Packet(EFunc.IFACE_CLOSE, 0), 40, false, 1);
                                            return resp_b5p;
                                        }
                                        BodyRaw raw = (BodyRaw) resp_b5p.get_body();
                                        // Each chunk is copied to its own offset, so the assembled
                                        // array matches the device reply byte for byte.
                                        System.arraycopy(raw.get_data(), 0, result.get_data(), data_offset, part_length);
                                    }
                                    result = new Bus5277Packet(result);
                                    result.set_result(EProcResult.OK);
                                } else {
                                    try {
                                        BodyRaw raw = (BodyRaw) resp_b5p.get_body();
                                        // Short replies arrive inline after the length byte, hence
                                        // the start at offset 1.
                                        result = new Bus5277Packet(new Packet(raw.get_data(), 1, resp_length));
                                        result.set_result(EProcResult.OK);
                                    } catch (Exception ex) {
                                        result = new Bus5277Packet();
                                        result.set_result(EProcResult.FAULT);
                                    }
                                }
                            } else {
                                // No reply bytes still counts as success, with an empty packet.
                                result = new Bus5277Packet();
                                result.set_result(EProcResult.OK);
                            }
                            //== finally =========
                            _communicate(new Bus5277Packet(EFunc.IFACE_CLOSE, 0), 40, false, 1);
                        }
                    } else if (EInterfaceType.RS485 == l_eit) {
                        // The baud rate is required: a missing value makes parseInt throw, and the
                        // call ends as FAULT. Data bits default to 8, stop bits to 1 and parity to
                        // DISABLED.
                        int baudrate = Integer.parseInt(l_params.get(EParamType.SERIAL_BAUDRATE.get_id()));
                        String tmp = l_params.get(EParamType.SERIAL_DATABIT_QNT.get_id());
                        int databits = null == tmp ? 8 : Integer.parseInt(tmp);
                        tmp = l_params.get(EParamType.SERIAL_STOPBIT_QNT.get_id());
                        int stopbits = null == tmp ? 1 : Integer.parseInt(tmp);
                        tmp = l_params.get(EParamType.SERIAL_PARITY.get_id());
                        ESerialParity parity = null == tmp ? ESerialParity.DISABLED : ESerialParity.fromInt(Integer.parseInt(tmp));
                        //=====IFACE_OPEN===========================================
                        Body body = new BodyUartOpen(l_eit, l_iface_num.byteValue(), baudrate, databits, stopbits, parity);
                        // Unlike the bus branch, the open body above needs a non-null l_iface_num;
                        // a null one throws and ends as FAULT.
                        Bus5277Packet reqv_b5p = new Bus5277Packet(EFunc.IFACE_OPEN, 0, body);
                        Bus5277Packet resp_b5p = _communicate(reqv_b5p, 40, false, 1);
                        if (EProcResult.OK != resp_b5p.get_result()) {
                            return resp_b5p;
                        }
                        //=====BUFFER_WRITE=========================================
                        if (l_reqv_packet.get_length() > 32) {
                            for (int data_offset = 0; data_offset < l_reqv_packet.get_length(); data_offset += 31) {
                                int part_length = l_reqv_packet.get_length() - data_offset >= 31 ? 31 : l_reqv_packet.get_length() - data_offset;
                                reqv_b5p = new Bus5277Packet(EFunc.BUFFER_WRITE, 0, new BodyBufferWriteData(l_reqv_packet.get_data(), data_offset, data_offset, part_length));
                                // Each serial chunk write waits the caller's timeout, where the
                                // bus branch uses a fixed 40 ms.
                                resp_b5p = _communicate(reqv_b5p, (int) l_timeout, false, 1);
                                if (EProcResult.OK != resp_b5p.get_result()) {
                                    _communicate(new Bus5277Packet(EFunc.IFACE_CLOSE, 0), 40, false, 1);
                                    return resp_b5p;
                                }
                            }
                        }
                        //=====IFACE_COMM===========================================
                        reqv_b5p = new Bus5277Packet(EFunc.IFACE_COMM, 0, new BodyIfaceComm(
                            l_reqv_packet.get_length(),
                            l_expected_size,
                            (int) l_timeout,
                            l_reqv_packet.get_length() <= 32 ? l_reqv_packet.get_data() : null
                        ));
                        // The wait is the serial timeout plus 60 ms: 200 ms becomes 260 ms.
                        resp_b5p = _communicate(reqv_b5p, 60 + (int) l_timeout, false, 1);
                        if (EProcResult.OK != resp_b5p.get_result()) {
                            _communicate(new Bus5277Packet(EFunc.IFACE_CLOSE, 0), 40, false, 1);
                            // Unlike the bus branch, the failed result is passed on unchanged
                            // rather than turned into INVALID_DATA.
                            return resp_b5p;
                        }
                        //===== response exists =========
                        int resp_length = ((BodyRaw) resp_b5p.get_body()).get_byte();
                        if (0 != resp_length) {
                            // In the serial branch the reply stays a plain Packet of raw line
                            // bytes and is not parsed as a Bus5277 frame.
                            result.set(new byte[resp_length], resp_length);
                            if (resp_length > 32) {
                                //===== BUFFER_READ =========
                                for (int data_offset = 0; data_offset < resp_length; data_offset += 31) {
                                    int part_length = resp_length - data_offset >= 31 ? 31 : resp_length - data_offset;
                                    reqv_b5p = new Bus5277Packet(EFunc.BUFFER_READ, 0, new BodyBufferReadData(data_offset, part_length));
                                    resp_b5p = _communicate(reqv_b5p, 40, false, 1);
                                    if (EProcResult.OK != resp_b5p.get_result()) {
                                        _communicate(new Bus5277Packet(EFunc.IFACE_CLOSE, 0), 40, false, 1);
                                        return resp_b5p;
                                    }
                                    BodyRaw raw = (BodyRaw) resp_b5p.get_body();
                                    System.arraycopy(raw.get_data(), 0, result.get_data(), data_offset, part_length);
                                }
                                result.set_result(EProcResult.OK);
                            } else {
                                BodyRaw raw = (BodyRaw) resp_b5p.get_body();
                                // Offset 1 skips the length byte that leads the inline reply.
                                System.arraycopy(raw.get_data(), 1, result.get_data(), 0, resp_length);
                                result.set_result(EProcResult.OK);
                            }
                        } else {
                            result = new Packet(EProcResult.OK, new byte[0], 0);
                        }
                        //== finally =========
                        _communicate(new Bus5277Packet(EFunc.IFACE_CLOSE, 0), 40, false, 1);
                    } else {
                        // Interface types other than BUS5277 and RS485 are not tunnelled.
                        result.set_result(EProcResult.UNSUPPORTED);
                    }
                } catch (Exception ex) {
                    // Exceptions such as a bad cast, a failed parse or a short array end here as
                    // FAULT.
                    result.set_result(EProcResult.FAULT);
                }
                return result;
            }

            @Override
            public EProcResult disconnect() {
                return Bus5277GatewayInstance.this.iface.disconnect();
            }
        };
        return result;
    }

    /**
     * Only the native bus interface supports the gateway's extra scan.
     */
    public boolean get_exstrascan_enabled(EInterfaceType l_eit) {
        if (EInterfaceType.BUS5277 == l_eit) {
            return true;
        }
        return false;
    }

    /**
     * Discovery runs in two phases. It first steps UID_SCAN through the gateway until the scan
     * state reports no further step. It then reads INFO for each found UID and appends a
     * DeviceInfo to l_dis, while l_ph gets progress updates.
     */
    public EProcResult scan_bus(final LinkedList<DeviceInfo> l_dis, final Instance.ProgressHandler l_ph) {
        EProcResult result = EProcResult.FAULT;
        try {
            Bus5277Packet reqv_b5p;
            Bus5277Packet resp_b5p;
            // bss carries the scan state from step to step; each request sends its current state
            // and next() advances it from the outcome.
            BodyBusScan bss = new BodyBusScan();
            while (true) {
                reqv_b5p = new Bus5277Packet(EFunc.COMM, 0, new BodyComm(new Bus5277Packet(EFunc.UID_SCAN, 0, bss)));
                // Each scan step gets up to 3 transport attempts; a step that still fails ends the
                // whole scan as INVALID_DATA.
                resp_b5p = _communicate(reqv_b5p, 60, false, 3);
                if (EProcResult.OK != resp_b5p.get_result()) {
                    return EProcResult.INVALID_DATA;
                }
                try {
                    // scan is finished once next() reports no further step
                    if (!bss.next(EResp.NO_ANSWER != resp_b5p.get_resp())) {
                        break;
                    }
                } catch (Exception ex) {
                    log(ELogType.ERR, ex.toString());
                    l_ph.update(EProcResult.FAULT, 0);
                    return EProcResult.FAULT;
                }
                // Progress is (prefix + 1) scaled by 1/0.64 = 1.5625, so prefix 0 gives 1 and
                // prefix 63 gives 100.
                l_ph.update(null, (int) ((1f / 0.64f) * (bss.get_prefix() + 1)));
            }
            for (Long uid : bss.get_result()) {
                //== read info about just found device ==
                ByteBuffer bb = ByteBuffer.allocate(8);
                // ByteBuffer is big-endian by default, so the UID is sent most significant byte
                // first.
                bb.putLong(uid);
                reqv_b5p = new Bus5277Packet(EFunc.COMM, 0, new BodyComm(new Bus5277Packet(EFunc.INFO, bb.array())));
                INFO_TRIES:
                for (int tr = 0; tr < 3; tr++) {
                    try {
                        resp_b5p = _communicate(reqv_b5p, 80, false, 3);
                        if (EProcResult.OK != resp_b5p.get_result()) {
                            result = resp_b5p.get_result();
                            continue INFO_TRIES;
                        }
                        // Two levels are checked: the gateway's COMM reply, and then the tunnelled
                        // device packet parsed from its body.
                        if (EResp.OK != resp_b5p.get_resp()) {
                            result = EProcResult.INVALID_DATA;
                            continue INFO_TRIES;
                        }
                        resp_b5p = new Bus5277Packet(new Packet(((BodyRaw) resp_b5p.get_body()).get_data()));
                        if (EResp.OK != resp_b5p.get_resp()) {
                            result = EProcResult.INVALID_DATA;
                            continue INFO_TRIES;
                        }
                        result = EProcResult.OK;
                        break INFO_TRIES;
                    } catch (Exception ex) {
                        log(ELogType.ERR, ex);
                        result = EProcResult.FAULT;
                        continue INFO_TRIES;
                    }
                }
                // One device that fails after all attempts aborts the scan, while devices already
                // added stay in l_dis.
                if (EProcResult.OK != result) {
                    return result;
                }
                //== everything is ok ==
                BodyInfo bi = new BodyInfo(((BodyRaw) resp_b5p.get_body()).get_data(), 0);
                // The serial is shown in hex, so 0x1A2B becomes "1a2b". Versions are stored in
                // tenths, so 12 becomes "1.2". A bootloader version of 255 becomes null, and type
                // ids of 256 or more set the flag passed after uptime.
                DeviceInfo di = new DeviceInfo(
                    Long.toHexString(bi.get_serial()),
                    Integer.toString(bi.get_bus_addr()),
                    1,
                    bi.get_dev_type_id(),
                    Float.toString(bi.get_pcb_version() / 10f),
                    Float.toString(bi.get_fw_version() / 10f),
                    255 == bi.get_bldr_version() ? null : Float.toString(bi.get_bldr_version() / 10f),
                    null,
                    bi.get_uptime(),
                    bi.get_dev_type_id() >= 256,
                    bi.is_bldr_mode()
                );
                l_dis.add(di);
            }
            //== scan was successful ==
            result = EProcResult.OK;
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    public void receiver_init() {
    }

    /**
     * Takes the interface lock for up to 3000 ms; if the lock is not obtained, INVALID_DATA is
     * returned and nothing is sent. Each attempt reads a 2-byte header whose second byte is the
     * total frame length, then reads the remaining len - 2 bytes with a 20 ms timeout. Only the
     * last attempt's outcome is returned.
     */
    private Bus5277Packet _communicate(Bus5277Packet l_b5p, int l_timeout, boolean l_silent, int l_try_cntr) {
        Bus5277Packet result = new Bus5277Packet();
        result.set_result(EProcResult.INVALID_DATA);
        if (iface.lock(3000)) {
            for (int try_cntr = 0; try_cntr < l_try_cntr; try_cntr++) {
                try {
                    //== check interface connection ========
                    if (!iface.get_connected().get()) {
                        // A dropped link is reconnected before each attempt.
                        iface.connect(null);
                    }
                    //== communication attempt =============
                    Packet packet = iface.communicate(l_b5p, 2, l_timeout, l_silent);
                    if (EProcResult.OK != packet.get_result()) {
                        result.set_result(packet.get_result());
                        continue;
                    }
                    //== validating incoming packet ========
                    int len = packet.get_data()[1] & 0xFF;
                    // Frames must be 4 to 39 bytes long: a length of 3 or 40 is rejected and the
                    // attempt is retried.
                    if (len < 4 || len >= 40) {
                        result.set_result(EProcResult.INVALID_DATA);
                        continue;
                    }
                    //== read remaining incoming data ======
                    Packet rest_packet = iface.communicate(null, len - 2, 20, l_silent);
                    if (EProcResult.OK != rest_packet.get_result()) {
                        result.set_result(rest_packet.get_result());
                        continue;
                    }
                    //== repack data to Packet =============
                    byte[] data = new byte[len];
                    System.arraycopy(packet.get_data(), 0, data, 0, 2);
                    System.arraycopy(rest_packet.get_data(), 0, data, 2, len - 2);
                    packet.set(data, data.length);
                    //== repack data to Bus5277Packet ======
                    result = new Bus5277Packet(packet);
                    result.set_result(EProcResult.OK);
                    break;
                } catch (Exception ex) {
                    log(ELogType.ERR, ex);
                    result.set_result(EProcResult.FAULT);
                }
            }
            // Per-attempt exceptions are caught inside the loop, so the lock is released after
            // every attempt sequence.
            iface.unlock();
        }
        return result;
    }

    @Override
    public void disable() {
        // Timer cancel errors are ignored; clearing the fields lets a later init create fresh
        // timers.
        super.disable();
        if (null != es_timer) {
            try {
                es_timer.cancel();
            } catch (Exception ex) {
            }
            es_timer = null;
        }
        if (null != ts_timer) {
            try {
                ts_timer.cancel();
            } catch (Exception ex) {
            }
            ts_timer = null;
        }
    }

    /**
     * Sends INFO directly rather than nested in COMM as in scan_bus, and fills l_info from the
     * reply with this instance's version as the extra field.
     */
    public EProcResult info(final DeviceInfo l_info, boolean l_uid_addressing) {
        try {
            Bus5277Packet resp_b5p = _communicate(new Bus5277Packet(EFunc.INFO, 0), 80, false, 1);
            if (EProcResult.OK != resp_b5p.get_result()) {
                return resp_b5p.get_result();
            }
            // A transport success with a non-OK device code is reported as INVALID_DATA.
            if (EResp.OK != resp_b5p.get_resp()) {
                return EProcResult.INVALID_DATA;
            }
            BodyInfo bi = new BodyInfo(((BodyRaw) resp_b5p.get_body()).get_data(), 0);
            l_info.set(
                Long.toHexString(bi.get_serial()),
                Integer.toString(bi.get_bus_addr()),
                1,
                bi.get_dev_type_id(),
                Float.toString(bi.get_pcb_version() / 10f),
                Float.toString(bi.get_fw_version() / 10f),
                255 == bi.get_bldr_version() ? null : Float.toString(bi.get_bldr_version() / 10f),
                version,
                bi.get_uptime(),
                bi.get_dev_type_id() >= 256,
                bi.is_bldr_mode()
            );
            return EProcResult.OK;
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            return EProcResult.FAULT;
        }
    }

    /**
     * OK maps to OK and NO_ANSWER to TIMEOUT; every other response keeps the default INVALID_DATA.
     */
    public EProcResult restart(boolean l_uid_addressing) {
        EProcResult result = EProcResult.INVALID_DATA;
        try {
            Bus5277Packet resp_b5p = _communicate(new Bus5277Packet(EFunc.RESTART, 0), 80, false, 1);
            if (EResp.OK == resp_b5p.get_resp()) {
                result = EProcResult.OK;
            } else if (EResp.NO_ANSWER == resp_b5p.get_resp()) {
                result = EProcResult.TIMEOUT;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    public EProcResult reset(boolean l_uid_addressing) {
        EProcResult result = EProcResult.INVALID_DATA;
        try {
            // Reset waits 160 ms, twice the 80 ms used for restart.
            Bus5277Packet resp_b5p = _communicate(new Bus5277Packet(EFunc.RESET, 0), 160, false, 1);
            if (EResp.OK == resp_b5p.get_resp()) {
                result = EProcResult.OK;
            } else if (EResp.NO_ANSWER == resp_b5p.get_resp()) {
                result = EProcResult.TIMEOUT;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    public EProcResult full_reset(boolean l_uid_addressing) {
        EProcResult result = EProcResult.INVALID_DATA;
        try {
            // Same mapping as reset: OK to OK, NO_ANSWER to TIMEOUT, anything else INVALID_DATA.
            Bus5277Packet resp_b5p = _communicate(new Bus5277Packet(EFunc.FULL_RESET, 0), 160, false, 1);
            if (EResp.OK == resp_b5p.get_resp()) {
                result = EProcResult.OK;
            } else if (EResp.NO_ANSWER == resp_b5p.get_resp()) {
                result = EProcResult.TIMEOUT;
            }
        } catch (Exception ex) {
            log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        return result;
    }

    public byte[] get_init_data() {
        // Returns null in this class.
        return null;
    }

    //=== EXTRA SCAN ===
    private Timer es_timer = null;
    private ESTimerTask es_task = null;

    /**
     * Runs only when no other exchange holds the interface lock, and sends EXTRASCAN silently with
     * one try. The reply is a 128-bit map read most significant bit first: address 0 is bit 7 of
     * byte 0, and address 9 is bit 6 of byte 1. A flagged address is passed on only if it has not
     * been reported in the last 300 ms.
     */
    public class ESTimerTask extends TimerTask {

        @Override
        public void run() {
            HashSet<Integer> addrs = new HashSet<Integer>();
            if (!iface.is_locked()) {
                try {
                    long timestamp = System.currentTimeMillis();
                    Bus5277Packet b5p_reqv = new Bus5277Packet(EFunc.EXTRASCAN, 0);
                    Bus5277Packet b5p_resp = _communicate(b5p_reqv, 40, true, 1);
                    if (EResp.OK == b5p_resp.get_resp()) {
                        byte[] addr_bits = ((BodyRaw) b5p_resp.get_body()).get_data();
                        for (int addr = 0; addr < 128; addr++) {
                            int octet = addr_bits[addr >> 3];
                            if (0 != (octet & (1 << (7 - (addr & 0x07))))) {
                                Long old_timestamp = es_timestamps.get(addr);
                                // The timestamp is updated only when an address is reported. An
                                // address flagged at 0, 100 and 400 ms is reported at 0 and 400
                                // ms, since 400 - 0 > 300.
                                if (null == old_timestamp
                                    || timestamp - old_timestamp > 300) {
                                    es_timestamps.put(addr, timestamp);
                                    addrs.add(addr);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (!addrs.isEmpty()) {
                // The handler is called outside the try, and only when at least one address passed
                // the 300 ms check.
                handler.inquire_request(addrs);
            }
        }

    }
    /**
     * Last report time per bus address; it is read and written only in ESTimerTask.run.
     */
    private HashMap<Integer, Long> es_timestamps = new HashMap<Integer, Long>();

    //=== TIME SYNC ===
    private Timer ts_timer = null;
    private TSTimerTask ts_task = null;

    public class TSTimerTask extends TimerTask {

        /**
         * A 4-byte buffer reused on each run; clear() resets its position before the next putInt.
         */
        private ByteBuffer bb = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);

        @Override
        public void run() {
            try {
                bb.clear();
                // Unix time in seconds, cut to a 32-bit big-endian int.
                bb.putInt((int) (System.currentTimeMillis() / 1000));
                // Sent silently with one try; the reply is not checked.
                _communicate(new Bus5277Packet(EFunc.TIMESYNC, 0, new BodyRaw(bb.array(), 0, Integer.SIZE / Byte.SIZE)), 40, true, 1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

}
