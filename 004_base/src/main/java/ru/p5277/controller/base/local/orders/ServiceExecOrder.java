/*
 * Runs a service library action on request and reports its outcome through the communicator. exec
 * claims a process-wide busy flag and queues the order. A worker thread then creates the service
 * instance, initialises it with a service handler, and runs the action with the configuration map
 * and a progress handler. Finally it stores the result, releases the flag and pushes the final
 * state.
 */
package ru.p5277.controller.base.local.orders;

import c5277_configuration.ConfigurationRecord;

import calnera.PnPInfo;
import calnera.ServiceHandler;
import calnera.enums.EInterfaceType;
import calnera.enums.ELogType;
import calnera.enums.EProcResult;
import calnera.instances.GatewayInstance;
import calnera.instances.Instance;
import calnera.instances.ServiceExecInstance;
import calnera.listeners.InterfaceDetectHandler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.CConfigurationRecord;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ServiceExecOrder extends EPROrder {
    private String                              action = "";
    private HashMap<Integer, ConfigurationRecord>   crs = new HashMap<>();
    private int                                 service_type_id;
    private ServiceExecInstance                 sei = null;
    
    
    /**
     * Static, so it is shared by every instance: only one service execution can be in progress at
     * a time in the whole process.
     */
    private static final    AtomicBoolean           busy = new AtomicBoolean(false);
    
    public ServiceExecOrder(c5277_instance l_root_inst, Long l_session_id, wObject l_wobj) throws Exception {
        super(l_root_inst, l_session_id, EControllerOrderType.SERVICE_EXEC , l_wobj);
        
        service_type_id = l_wobj.get(wDict.SERVICE_TYPE_ID).getInteger();
        
        if (l_wobj.contains(wDict.ACTION)) {
            action = l_wobj.get(wDict.ACTION).getString();
        }
        
        // Items are optional; records are keyed by id, so a later record with the same id replaces
        // an earlier one.
        wArray w_items = (wArray)l_wobj.get(wDict.ITEMS);
        if (null != w_items) {
            for (wObject wo : w_items.getItems()) {
                CConfigurationRecord cr = new CConfigurationRecord(wo);
                crs.put(cr.get_id(), cr);
            }
        }
    }
    
    @Override
    public wObject get_wobjs() throws Exception  {
        wObject w_result = super.get_wobjs();
        w_result.add(new wNumber(wDict.SERVICE_TYPE_ID, service_type_id));
        w_result.add(new wString(wDict.ACTION, action));
        
        wArray w_items = new wArray(wDict.ITEMS);
       
        // View sorting
        LinkedList<ConfigurationRecord> sorted_crs = new LinkedList<>(crs.values());
        // Sorting by id ascending makes the serialized item order independent of HashMap iteration
        // order, e.g. ids 7, 2, 5 are written as 2, 5, 7.
        sorted_crs.sort(new Comparator<ConfigurationRecord>() {
            @Override
            public int compare(ConfigurationRecord l_cr1, ConfigurationRecord l_cr2) {
                return Integer.compare(l_cr1.get_id(), l_cr2.get_id());
            }
        });

        for (ConfigurationRecord cr: sorted_crs) {
            w_items.add(CConfigurationRecord.get_wobjs(cr));
        }

        w_result.add(w_items);

        return w_result;
    }
    @Override
    public void exec() {
        // A concurrent request is answered at once with BUSY and progress 100 and never executed;
        // the flag stays owned by the running execution.
        if (!busy.compareAndSet(false, true)) {
            set_epr(EProcResult.BUSY);
            set_progress((byte)100);
            root_inst.getCommunicator().add_order(this);
            root_inst.getCommunicator().force();
            return;
        }
        
        // The order is queued and pushed before the work begins, so its state is reported while
        // the worker runs.
        root_inst.getCommunicator().add_order(this);
        root_inst.getCommunicator().force();
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                root_inst.log(ELogType.ERR, "###1");
                if (null == sei) {
                    try {
                        sei = (ServiceExecInstance)root_inst.get_loader().create_instance(EContentType.SERVICE_LIBRARY, service_type_id, null, root_inst);
                    } catch (Exception ex) {
                        root_inst.log(ELogType.ERR, ex);
                        set_epr(EProcResult.FAULT);
                    }
                }
                if (null == sei) {
                    // A null instance that was not caused by an exception is reported as
                    // UNSUPPORTED; an earlier FAULT is kept.
                    if (EProcResult.FAULT != get_epr()) {
                        set_epr(EProcResult.UNSUPPORTED);
                    }
                } else {
                    try {
                        EProcResult _epr = sei.init(null, get_sh(root_inst));
                        if (EProcResult.OK == _epr) {
                            // exec runs only after a successful init; otherwise the init result
                            // becomes the order result.
                            _epr = sei.exec(action, crs, sn, lang, get_ph());
                        }
                        // IN_ORDER leaves the current result unchanged, so whatever the progress
                        // handler set stands.
                        if (EProcResult.IN_ORDER != _epr) {
                            set_epr(_epr);
                        }
                    } catch (Exception ex) {
                        root_inst.log(ELogType.ERR, ex);
                        set_epr(EProcResult.FAULT);
                    }
                }
                busy.set(false);
                root_inst.getCommunicator().force();
            }
        }).start();
    }

    public HashMap<Integer, ConfigurationRecord> get_crs() {
        return crs;
    }

    /**
     * Builds the callbacks a service uses to reach the controller; it is static and takes the
     * instance explicitly, so it can be used without an order.
     */
    public static ServiceHandler get_sh(c5277_instance root_inst) {
        return new ServiceHandler() {
            @Override
            public void iface_detector_attach(EInterfaceType l_eit, InterfaceDetectHandler l_idh) {
                // Detectors are looked up by interface type; a type with no registered set is
                // ignored.
                HashSet<InterfaceDetector> ids = root_inst.getConfig().getProject().get_controller().get_detectors().get(l_eit);
                if (null != ids) {
                    for (InterfaceDetector id: ids) {
                        id.attach(l_idh, false);
                    }
                }
            }
            @Override
            public void iface_detector_dettach(EInterfaceType l_eit, InterfaceDetectHandler l_idh) {
                HashSet<InterfaceDetector> ids = root_inst.getConfig().getProject().get_controller().get_detectors().get(l_eit);
                if (null != ids) {
                    for (InterfaceDetector id: ids) {
                        id.dettach(l_idh);
                    }
                }
            }
            @Override
            public void attach(LinkedList<PnPInfo> l_pnp_infos) {
                // Discovered devices are not added here but queued as a separate order and pushed
                // immediately.
                root_inst.getCommunicator().add_order(new PnPDevicesAddOrder(root_inst, l_pnp_infos));
                root_inst.getCommunicator().force();
            }

            @Override
            public Instance load_instance(int l_vendor_id, int l_device_id, boolean l_is_gateway) {
                // The library id packs the vendor into the high 16 bits and the device into the
                // low bits, e.g. vendor 3 and device 7 give 3*65536+7 = 196615.
                return root_inst.get_loader().create_instance((l_is_gateway ? EContentType.GATEWAY_LIBRARY : EContentType.DEVICE_LIBRARY), (l_vendor_id << 16) + l_device_id, null, root_inst);
            }

            @Override
            public LinkedList<GatewayInstance> get_gateways(Integer l_vendor_id) {
                Project project = root_inst.getConfig().getProject();
                // Without a project the result is null rather than an empty list.
                if (null == project) {
                    return null;
                }
                LinkedList<GatewayInstance> result = new LinkedList<>();

                for (Gateway gw : project.get_gateways().values()) {
                    // A null vendor id selects gateways of every vendor; gateways without a loaded
                    // instance are skipped.
                    if ((null == l_vendor_id || gw.get_vendor_id() == l_vendor_id) && null != gw.get_instance()) {
                        result.add(gw.get_instance());
                    }
                }
                return result;
            }

        };
    }
    private Instance.ProgressHandler get_ph() {
        return new Instance.ProgressHandler() {
            private Integer percents = null;
            @Override
            public void update(EProcResult l_epr, int l_percents) {
                // Throttles reports: an update goes through when it carries a result, on the first
                // call, or when the percentage rose by at least 5 since the last report; e.g.
                // after 10, a 13 is dropped and a 15 is sent.
                if (null != l_epr || null == percents || l_percents - percents >= 5) {
                    percents = l_percents;
                    set_progress((byte)l_percents);
                    if (null != l_epr) {
                        set_epr(l_epr);
                    }
                    root_inst.getCommunicator().force();
                }
            }
        };
    }
}
