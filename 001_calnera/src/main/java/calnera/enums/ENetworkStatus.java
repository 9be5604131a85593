package calnera.enums;

// Категории состояний сетевых устройств
// используемые на дашборде 
public enum ENetworkStatus {
	READY         (0x01),  
	INIT_FAULT    (0x02),  
	UNREACHABLE   (0x03),  
	INVALID_DATA  (0x04),  
	UNSTABLE      (0x05),  // разрыв канала или потеря зависимости свидетельствуют о плохом качестве канала связи, а следовательно о том, что устройство имеет статус нестабильного
	COMM_FAULT    (0x06),  
	OK            (0x07),  
	
	FAULT         (0x08),
	LIMIT         (0x09);
	
    private int id;
	
	ENetworkStatus(int l_id){
		id = l_id;
	}
	
	public int get_id(){return id;}
	
}
