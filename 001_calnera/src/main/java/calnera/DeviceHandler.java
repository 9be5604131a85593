package calnera;

import calnera.enums.EProcResult;
import calnera.instances.DeviceInstance;

/**
 * Обработчик пакетов, полученных от устройства
 */

public interface DeviceHandler {
    EProcResult event(DeviceInstance l_instance, Packet l_packet);
}
