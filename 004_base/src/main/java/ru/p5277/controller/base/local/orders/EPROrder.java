/*
 * Base for orders that report a result code and a progress percentage to the server until it has
 * seen the final state. exec queues the order on the communicator, then runs it on the device's
 * queue or on a new thread. run resolves the item's library instance and calls process, which
 * subclasses override. The setters mark the state changed, and informed(long) decides whether a
 * data snapshot already carried the latest state.
 */
package ru.p5277.controller.base.local.orders;

import calnera.enums.ELogType;
import calnera.enums.EProcResult;
import calnera.instances.Instance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

// Order with a result and a progress, reported to the server until done
public abstract class EPROrder extends Order {
    private EProcResult epr         = EProcResult.IN_ORDER;
    private byte        progress    = 0;
    private boolean     informed    = false;
    private long        changed     = System.currentTimeMillis();

    public EPROrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj) {
        super(l_root_inst, l_session_id, l_type, l_wobj);
    }

    // Device item: queued on the device, its interrogator calls run(); gateway or service: on its own thread
    @Override
    public void exec() {
        // Added before the work starts, so the server sees the order as IN_ORDER from the start.
        root_inst.getCommunicator().add_order(this);
        if (item instanceof Device) {
            super.exec();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // run gets null here; item_instance reads item, not the argument.
                    EPROrder.this.run(null);
                }
            }).start();
        }
        root_inst.getCommunicator().force();
    }

    // The order's work; the device's interrogator calls it with the bus held
    public void run(Device l_device) {
        EProcResult result;
        Instance instance = item_instance();
        try {
            result = (null == instance) ? EProcResult.REJECTED : process(instance);
        } catch (Exception ex) {
            root_inst.log(ELogType.ERR, ex);
            result = EProcResult.FAULT;
        }
        // IN_ORDER from process leaves progress and result untouched, so work that ends later can
        // set them itself; any other result is final, with progress 100.
        if (EProcResult.IN_ORDER != result) {
            set_progress((byte)100);
            set_epr(result);
        }
        root_inst.getCommunicator().force();
    }

    protected EProcResult process(Instance l_instance) throws Exception {
        return EProcResult.UNSUPPORTED;
    }

    protected Instance item_instance() {
        if (item instanceof Device) {
            return ((Device)item).get_instance();
        } else if (item instanceof Gateway) {
            return ((Gateway)item).get_instance();
        } else if (item instanceof Service) {
            return ((Service)item).get_instance();
        }
        return null;
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject w_result = super.get_wobjs();
        // Result and progress are read under one lock, so they come from the same update.
        synchronized (this) {
            w_result.add(new wNumber(wDict.RESULT, epr.get_id()));
            w_result.add(new wNumber(wDict.PROGRESS, progress));
        }
        return w_result;
    }

    public synchronized boolean is_informed() {
        return informed;
    }

    // The state sent with the data taken at l_data_timestamp; true when it has not changed since
    public synchronized boolean informed(long l_data_timestamp) {
        // A strict comparison: with a change at 1000 ms, a snapshot stamped 1000 ms leaves
        // informed false and the state goes out again, while one at 1001 sets it. Once true, it
        // stays true until the next change.
        if (changed < l_data_timestamp) {
            informed = true;
        }
        return informed;
    }

    public synchronized EProcResult get_epr() {
        return epr;
    }

    public synchronized void set_epr(EProcResult l_epr) {
        epr = l_epr;
        changed();
    }

    public synchronized void set_progress(byte l_progress) {
        progress = l_progress;
        changed();
    }

    /**
     * Callers hold the object's lock through the synchronized setters.
     */
    private void changed() {
        informed = false;
        changed = System.currentTimeMillis();
    }
}
