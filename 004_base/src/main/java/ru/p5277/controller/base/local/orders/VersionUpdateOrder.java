/*
 * Starts a download of the latest controller version when the server orders it. This happens only
 * if the order carries an id and a length and the controller type is not one of four excluded
 * types. Any last-version downloader already registered is shut down and replaced by a new one
 * that is started immediately.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.network.download.Downloader;
import ru.p5277.controller.base.network.download.LastVersionDownloader;
import ru.pp.w5277c.wprot.wObject;

public class VersionUpdateOrder extends Order {
    private Long    id;
    private Integer length;
    
    public VersionUpdateOrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_worder) throws Exception {
        super(l_root_inst, l_session_id, l_type, l_worder);
        
        if (l_worder.contains(wDict.ID)) {
            id = l_worder.get(wDict.ID).getLong();
        }
        if (l_worder.contains(wDict.LENGTH)) {
            length = l_worder.get(wDict.LENGTH).getInteger();
        }
    }
    
    @Override
    public void exec() {
        // Both fields are optional in the order object; if either is missing the order does
        // nothing.
        if (null == id || null == length) {
            return;
        }
        Downloader downloader;

        Project project = root_inst.getConfig().getProject();
        // No project, or a CLOUD, RELEASED, MOBILE_DEVICE or BY_CLIENT controller, ends the order
        // without downloading.
        if (null == project || EControllerType.CLOUD == project.get_controller().get_type()) {
            return;
        }
        if (null == project || EControllerType.RELEASED == project.get_controller().get_type()) {
            return;
        }
        if (null == project || EControllerType.MOBILE_DEVICE == project.get_controller().get_type()) {
            return;
        }
        if (null == project || EControllerType.BY_CLIENT == project.get_controller().get_type()) {
            return;
        }
        if (null != (downloader = root_inst.getCommunicator().get_downloader(EContentType.LAST_VERSION))) {
            downloader.shutdown();
        }
        // The id and length from the order go to the new downloader, which is registered before it
        // starts.
        downloader = new LastVersionDownloader(root_inst, id, length);
        root_inst.getCommunicator().add_downloader(EContentType.LAST_VERSION, downloader);
        downloader.start();
    }
}
