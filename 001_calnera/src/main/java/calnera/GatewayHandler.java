package calnera;

import calnera.enums.EProcResult;
import calnera.instances.GatewayInstance;
import calnera.instances.Instance;

import java.util.HashSet;

/**
 * Интерфейс общения с "внешним миром", а также получения обработки информации от внешних сил
 */

public interface GatewayHandler {
    Instance attach(PnPInfo l_info);

    void dettach(GatewayInstance l_gateway, Instance l_instance);

    EProcResult event(Instance l_instance, Packet l_packet);

    boolean is_awake_necessary(String l_addr);

    void awake(String l_addr);

    void inquire_request(HashSet<Integer> l_ids);

    Boolean is_exist(String l_bus_addr, Integer l_port, String l_id);
}
