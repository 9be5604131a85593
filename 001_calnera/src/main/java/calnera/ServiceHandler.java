package calnera;

import calnera.enums.EInterfaceType;
import calnera.enums.EProcResult;
import calnera.instances.GatewayInstance;
import calnera.instances.Instance;
import calnera.listeners.InterfaceDetectHandler;

import java.util.LinkedList;

/**
 * Класс, хранящий обработчики различных событий; методы по умолчанию ничего не делают
 */

public abstract class ServiceHandler{

    /**
     ********************************************************************
     * Автодетекция интерфейсов
     *******************************************************************/

    public void iface_detector_attach(EInterfaceType l_eit, InterfaceDetectHandler l_idh){
        ;
    }

    public void iface_detector_dettach(EInterfaceType l_eit, InterfaceDetectHandler l_idh){
        ;
    }


    /**
     ********************************************************************
     * Сервис
     *******************************************************************/

    /**
     * Уведомление о появлении новых шлюзов
     * @param l_pnp_infos список информаций о шлюзах
     */
    public void attach(LinkedList<PnPInfo> l_pnp_infos){
        ;
    }

    /**
     * Уведомление об удалении шлюзов
     * @param l_parent_gi родительский шлюз
     * @param l_instance удаляемый шлюз с детьми
     * @param l_order_sn SN из списка уведомлений об отключении шлюзов
     */
    public void dettach(GatewayInstance l_parent_gi, Instance l_instance, Integer l_order_sn){
        ;
    }

    /**
     * Обработка пришедших данных
     * @param l_instance; настраиваемый объект
     * @param l_packet; пакет с данными для настраиваемого объекта
     * @return результат: EProcResult
     */
    public EProcResult event(Instance l_instance, Packet l_packet){
        return EProcResult.UNSUPPORTED;
    }

    /**
     * Проверка необходимости пробуждения устройства
     * @param l_uid; UID устройства конфигурируемого объекта
     * @return да / нет
     */
    public boolean is_awake_necessary(String l_uid){
        return false;
    }

    /**
     * Пробуждение устройства
     * @param l_uid; UID устройства конфигурируемого объекта
     */
    public void awake(String l_uid){
        ;
    }

    /**
     * Создание объекта для работы с устройством; может быть переопределено обработчиком
     * @return Instance, либо null, если создатель класса не реализован.
     */
    public Instance load_instance(int l_vendor_id, int l_gateway_id, boolean l_is_gateway){
        return null;
    }


    /*
    * Функция получения списка шлюзов первого уровня иерархии.
    * */
    public LinkedList<GatewayInstance> get_gateways(Integer l_vendor_id){
        return new LinkedList<>();
    }
}
