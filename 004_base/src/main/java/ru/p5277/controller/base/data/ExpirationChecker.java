/*
 * Timer task that checks each enabled project device for whether its last OK data time falls
 * before the configured expiration window.
 */
package ru.p5277.controller.base.data;

import calnera.enums.ELogType;

import java.util.Timer;
import java.util.TimerTask;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;

public class ExpirationChecker extends TimerTask {

    private c5277_instance inst=null;
    private Timer timer=new Timer(true);
    
    public ExpirationChecker(c5277_instance l_inst) {
        inst=l_inst;
    }
    
    @Override
    public void run() {
        try {
            // Expiration time is in minutes: a value of 5 puts the cutoff 300000 ms before the
            // current time.
            long timestamp=inst.get_current_time()-inst.getConfig().getProject().get_expiration_time()*60*1000L;
            for (Device device:inst.getConfig().getProject().get_devices().values())
                if (device.get_enabled() && (device.get_datashot().getLastDataTimestamp()<timestamp)) {
                } 
        } catch (Exception ex) {
            // Errors are caught and logged so a failing pass does not escape run.
            ex.printStackTrace();
            inst.log(ELogType.ERR,ex);
        }
    }

}
