/*
 * Abstract base for devices on a 5277 bus or an RS485 line that turns request and response packets
 * exchanged through the inherited interface into measures, events, device info and configuration.
 * init reads the bus address and optional UID from the interface parameters and queries device
 * info; inquire then either hands off to the subclass RS485 path or drains the device history with
 * repeated HISTORY_PULL requests before reading current data with DATA_READ, and in both bus cases
 * raw data bytes go to the subclass data_parser. The other commands, address change, restarts and
 * resets each send one packet, addressed by bus address or by UID. Firmware update runs on a
 * separate thread guarded by the shared flashing flag, and discovery_1w repeats a search exchange
 * until the device reports the end.
 */
package ru.p5277.cip.bus5277;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.TextfieldCR;

import calnera.DeviceInfo;
import calnera.DeviceStorage;
import calnera.LogHandler;
import calnera.Utils;
import calnera.enums.ECommandSource;
import calnera.enums.ECommandType;
import calnera.enums.EInterfaceType;
import calnera.enums.ELang;
import calnera.enums.ELogType;
import calnera.enums.EMeasureType;
import calnera.enums.EParamType;
import calnera.enums.EProcResult;
import calnera.events.ButtonEvent;
import calnera.events.CommandEvent;
import calnera.events.Event;
import calnera.events.EventEvent;
import calnera.events.StartEvent;
import calnera.instances.DeviceInstance;
import calnera.instances.Instance;
import calnera.interfaces.Interface;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.cip.bus5277.enums.E5277_PM;
import ru.p5277.cip.bus5277.enums.ECRName;
import ru.p5277.cip.bus5277.enums.EFunc;
import ru.p5277.cip.bus5277.enums.EResp;

public abstract class Bus5277DeviceInstance extends DeviceInstance{
    
    /**
     * Bus address, null until init parses it; init accepts only 0..127 and every packet built here
     * casts or passes it as the target.
     */
    protected Integer addr=null;
    /**
     * Device UID parsed from the hex UID parameter; used instead of addr whenever a method is
     * called with uid addressing.
     */
    protected byte[] uid=null;
    /**
     * Key for the next history event put into l_events; it grows by one per stored event and keeps
     * counting across inquire calls.
     */
    private int arch_record_id=0;
    /**
     * True while a firmware update thread runs; fw_update sets it atomically and FWUpdater.run
     * clears it when finished.
     */
    protected AtomicBoolean flashing=new AtomicBoolean(false);
    /**
     * Data length requested by each DATA_READ in inquire, fixed by the subclass constructor.
     */
    private int inquireDataSize;
    /**
     * Last info body read by info(); init clears it and re-reads it, and inquire retries the read
     * while it stays null.
     */
    protected BodyInfo info=null;
    /**
     * Device uptime taken from the latest data body, updated by both the NO_DATA history reply and
     * DATA_READ.
     */
    protected Long uptime=null;
    protected HashMap<Integer,String> rsms=new HashMap<>();
    protected HashMap<Integer,String> rcms=new HashMap<>();
    protected HashMap<Integer,String> tr_disabled=new HashMap<>();
    protected HashMap<Integer,String> tr_conditions=new HashMap<>();
    
    /**
     * Subclass decoder for raw data bytes: stamp is the time the values belong to, and the flag is
     * true when stamp was already shifted back from a history entry.
     */
    protected abstract void data_parser(long stamp,byte[] data,HashMap<Integer,Object> l_measures,boolean l_time_already_corrected);
    /**
     * Full inquiry used instead of the bus path when the interface type is RS485.
     */
    protected abstract EProcResult inquire_rs485(HashMap<Integer,Object> l_measures,HashMap<Integer,Event> l_events);
    
    public Bus5277DeviceInstance(LogHandler l_log_handler,DeviceStorage l_storage,long l_currentTimeMillis_delta,int l_inquire_datasize){
        super(l_log_handler,l_storage,l_currentTimeMillis_delta);
        inquireDataSize=l_inquire_datasize;
    }
    
    @Override
    public EProcResult init(Instance l_parent_gateway,Interface l_iface,HashMap<Integer,String> l_config){
        // Address and UID parsing go ahead only when the base init returned OK or SENSELESS; any
        // other result is returned unchanged.
        EProcResult result=super.init(l_parent_gateway,l_iface,l_config);
        if(EProcResult.OK==result||EProcResult.SENSELESS==result){
            try{
                // A missing BUS_ADDR parameter or non-numeric text throws here and is turned into
                // FAULT by the catch.
                addr=Integer.parseInt(l_iface.get_params().get(EParamType.BUS_ADDR.get_id()));
                if(addr<0||addr>127)result=EProcResult.FAULT;
                else{
                    info=null;
                    // The result of this info query is ignored, so init can report OK while info
                    // is still null; inquire retries the query later.
                    info(null,false);
                    result=EProcResult.OK;
                }
            }catch(Exception ex){
                log(ELogType.ERR,ex);result=EProcResult.FAULT;
            }
            try{
                String uidstr=l_iface.get_params().get(EParamType.UID.get_id());
                // A UID parse failure sets FAULT even if the address step already set OK.
                if(null!=uidstr)uid=Utils.parseHexBinary(uidstr);
            }catch(Exception ex){
                log(ELogType.ERR,ex);result=EProcResult.FAULT;
            }
        }
        return result;
    }
    
    public EProcResult inquire(HashMap<Integer,Object> l_measures,HashMap<Integer,Event> l_events){
        // Retry the info query that may have failed during init; its result does not affect the
        // inquiry.
        if(null==info)info(null,false);
        if(EInterfaceType.RS485==iface.get_type()){
            return inquire_rs485(l_measures,l_events);
        }else if(EInterfaceType.BUS5277==iface.get_type()){
            EProcResult result=EProcResult.FAULT;
            try{
                boolean first_history_record=true;
                // History is pulled one element per request until the device answers NO_DATA,
                // answers with another non-OK code, or an element fails to parse.
                while(true){
                    Bus5277Packet reqv_packet=new Bus5277Packet(EFunc.HISTORY_PULL,(byte)addr.intValue(),new BodyRaw(new byte[]{(byte)(first_history_record?0:1)},0,1));//0 for the first pull, 1 for the following ones
                    // Expects at most a 4-byte header plus a 32-byte body.
                    Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(reqv_packet,4+32/*max packet*/,20L,false);
                    // NO_DATA means the history is drained; its body, if any, carries the current
                    // data, so the method returns OK here and skips the DATA_READ below.
                    if(EResp.NO_DATA==resp_b5p.get_resp()){//empty history
                        try{
                            if(null!=((BodyRaw)resp_b5p.get_body())){
                                BodyData bd=new BodyData(((BodyRaw)resp_b5p.get_body()).get_data(),0);
                                uptime=bd.get_uptime();
                                data_parser(get_currentTimeMillis(),bd.get_data(),l_measures,false);
                            }
                            return EProcResult.OK;
                        }catch(Exception ex){
                            log(ELogType.ERR,ex);result=EProcResult.FAULT;
                            break;
                        }
                    }else if(EResp.OK!=resp_b5p.get_resp())
                        break;
                    first_history_record=false;
                    try{
                        BodyHistory history=new BodyHistory(((BodyRaw)resp_b5p.get_body()).get_data(),0);
                        Object event=null;
                        switch(history.getType()){
                        case BUTTON:
                            // Event time is the current time minus how long ago the device logged
                            // it: with now 1,000,000, uptime 5000 and event time 4200 the stamp is
                            // 999,200. The two get_byte calls read successive body bytes in order.
                            event=new ButtonEvent(arch_record_id,get_currentTimeMillis()-(history.getUptime()-history.getEventTime()),history.getBodyRaw().get_byte(),history.getBodyRaw().get_byte(),history.isOverflow());
                            break;
                        case START:
                            event=new StartEvent(arch_record_id,get_currentTimeMillis()-(history.getUptime()-history.getEventTime()),history.isOverflow());
                            break;
                        case CMD:
                            // A CMD element without a body yields no event, so no record id is
                            // used for it.
                            if(null==history.getBodyRaw()){
                                log(ELogType.ERR, "CMD history element,data is null");
                                event=null;
                                break;
                            }
                            // The first body byte is shifted left by 4 and added to the DEVICE
                            // source id: byte 2 gives DEVICE id plus 32.
                            ECommandSource ecs=ECommandSource.fromInt(ECommandSource.DEVICE.get_id()+(history.getBodyRaw().get_byte()<<4));
                            ECommandType ect=ECommandType.fromInt(history.getBodyRaw().get_byte());
                            int channel_num=history.getBodyRaw().get_byte()+1;//channels start from 1
                            byte[] param=null;
                            // Three header bytes (source, type, channel) have been read; any bytes
                            // past them are the command parameters, e.g. a 5-byte body gives 2
                            // parameter bytes.
                            if(history.getBodyRaw().get_data().length>3){//have params
                                param=history.getBodyRaw().get_part(history.getBodyRaw().get_data().length-3);
                            }
                            event=new CommandEvent(arch_record_id,get_currentTimeMillis()-(history.getUptime()-history.getEventTime()),ect,ecs,channel_num,param,history.isOverflow());
                            break;
                        case EVENT:
                        case EVENT_BD:
                            if(null==history.getBodyRaw())
                                log(ELogType.WRN, "Got null data from device event:"+history.toString());
                            else{
                                event=new EventEvent(arch_record_id,get_currentTimeMillis()-(history.getUptime()-history.getEventTime()),history.isOverflow());
                                // The measure type is 100 plus the first body byte, and the
                                // channel is the next byte plus one, so channel byte 0 becomes
                                // channel 1.
                                EMeasureType emt=EMeasureType.fromInt(100+history.getBodyRaw().get_byte());
                                int channelNum=history.getBodyRaw().get_byte()+1;
                                switch(emt){
                                case RELATIVE_HUMIDITY:
                                case TEMPERATURE:
                                case VOLTAGE:
                                    ((EventEvent)event).add(emt.get_id(),channelNum,history.getBodyRaw().get_sdnf());
                                    break;
                                case DATA_PORT:
                                    ((EventEvent)event).add(emt.get_id(),channelNum,0!=(history.getBodyRaw().get_byte()&0x01));
                                    break;
                                default:
                                    log(ELogType.WRN,"Unsupported measure:"+emt+", channel:"+channelNum);
                                    break;
                                }
                                // The whole body is also passed to data_parser with the event's
                                // own timestamp and flag true, filling the event's measure map
                                // rather than l_measures.
                                data_parser(get_currentTimeMillis()-(history.getUptime()-history.getEventTime()),history.getBodyRaw().get_data(),((EventEvent)event).get_measures(),true);
                            }
                            break;
                        }
                        // Only non-null events take a record id; the id is stored and then
                        // incremented.
                        if(null!=event)
                            ((HashMap)l_events).put(arch_record_id++,event);
                    }catch(Exception ex){
                        log(ELogType.ERR,ex);
                        // A malformed element ends the history pull; the current data is still
                        // read below.
                        break;//bad history element
                    }
                }
            }catch(Exception ex){
                log(ELogType.ERR,ex);
            }
            try{
                // Reads the current data block; the request body is built from 0 and
                // inquireDataSize.
                Bus5277Packet reqv_packet=new Bus5277Packet(EFunc.DATA_READ,(byte)addr.intValue(),new BodyData(0,inquireDataSize));
                Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(reqv_packet,4/*header*/+8/*body*/,20L,false);
                if(EResp.OK==resp_b5p.get_resp()){
                    BodyData bd=new BodyData(((BodyRaw)resp_b5p.get_body()).get_data(),0);
                    uptime=bd.get_uptime();
                    data_parser(get_currentTimeMillis(),bd.get_data(),l_measures,false);
                    result=EProcResult.OK;
                }else{
                    // A non-OK answer to DATA_READ gives INVALID_DATA even when the history pull
                    // succeeded.
                    result=EProcResult.INVALID_DATA;
                }
            }catch(Exception ex){
                log(ELogType.ERR,ex);
                result=EProcResult.FAULT;
            }
            return result;
        }else
            return EProcResult.UNSUPPORTED;
    }
    
    public EProcResult exec(ECommandType l_command,int l_channel,String l_hex_params,int l_channels_qnt,ECommandType... l_supported_commands){
        // Null or empty hex text becomes null parameters, which the byte[] overload passes on
        // unchanged.
        byte[] params=(null==l_hex_params||l_hex_params.isEmpty())?null:Utils.parseHexBinary(l_hex_params);
        return exec(l_command, l_channel, params, l_channels_qnt, l_supported_commands);
    }
    
    public EProcResult exec(ECommandType l_command,int l_channel,byte[] l_params,int l_channels_qnt,ECommandType... l_supported_commands){
        EProcResult result=EProcResult.INVALID_DATA;
        try{
            boolean supported=false;
            // The command must appear among the varargs supported commands; with none given every
            // command is UNSUPPORTED.
            for(ECommandType ect  : l_supported_commands){
                if(ect==l_command){supported=true;break;}
            }
            // SET_TIMER parameters carry two command codes at bytes 0 and 5: the first must be
            // TURN_OFF, TURN_ON or SWITCH, and the second may also be CANCEL. Parameters shorter
            // than 6 bytes or null throw and end as FAULT.
            if(supported&&ECommandType.SET_TIMER==l_command){//specific
                ECommandType ect1=ECommandType.fromInt(l_params[0]&0x000000ff);
                ECommandType ect2=ECommandType.fromInt(l_params[5]&0x000000ff);
                if((ECommandType.TURN_OFF!=ect1&&ECommandType.TURN_ON!=ect1&&ECommandType.SWITCH!=ect1)||(ECommandType.TURN_OFF!=ect2&&ECommandType.TURN_ON!=ect2&&ECommandType.SWITCH!=ect2&&ECommandType.CANCEL!=ect2))//specific
                    supported=false;
            }
            // Channels are numbered from 1, so valid channels run from 1 to l_channels_qnt
            // inclusive.
            if(supported&&l_channel>0&&l_channel<=l_channels_qnt){//supported command and channel exist
                Bus5277Packet reqv_packet=new Bus5277Packet(EFunc.COMMAND_EXEC,(byte)addr.intValue(),new BodyCommand(l_command,l_channel,l_params));
                Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(reqv_packet,4/*packet*/,20L,false);
                // OK needs both a good transport result and an OK device answer; a non-OK answer
                // is REJECTED, otherwise the transport result is returned.
                if(EProcResult.OK==resp_b5p.get_result()&&EResp.OK==resp_b5p.get_resp())//receive execute result from source
                    result=EProcResult.OK;
                else if(EResp.OK!=resp_b5p.get_resp())//return not OK answer
                    result=EProcResult.REJECTED;
                else
                    result=resp_b5p.get_result();
            }else
                result=EProcResult.UNSUPPORTED;
        }catch(Exception ex){
            log(ELogType.ERR,ex);
            result=EProcResult.FAULT;
        }
        return result;
    }
    
    public EProcResult info(DeviceInfo l_info,boolean l_uid_addressing){
        EProcResult result=EProcResult.INVALID_DATA;
        try{
            // Addressed by UID or bus address as chosen; an answer other than OK or NO_ANSWER
            // leaves INVALID_DATA.
            Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(l_uid_addressing?new Bus5277Packet(EFunc.INFO,uid):new Bus5277Packet(EFunc.INFO,addr.intValue()),4+32,20L,false);
            if(EResp.OK==resp_b5p.get_resp()){
                info=new BodyInfo(((BodyRaw)resp_b5p.get_body()).get_data(),0);
                // Versions are stored as tenths, so a firmware value of 23 shows as "2.3"; a
                // bootloader version of 255 is reported as null, and the flag passed after uptime
                // is true for type ids of 256 and above.
                if(null!=l_info)
                    l_info.set(Long.toHexString(info.get_serial()),Integer.toString(info.get_bus_addr()),1,info.get_dev_type_id(),Float.toString((float)info.get_pcb_version()/(float)10),Float.toString((float)info.get_fw_version()/(float)10),(255==info.get_bldr_version()?null:Float.toString((float)info.get_bldr_version()/(float)10)),version,info.get_uptime(),info.get_dev_type_id()>=256,info.is_bldr_mode());
                result=EProcResult.OK;
            }else if(EResp.NO_ANSWER==resp_b5p.get_resp())
                result=EProcResult.TIMEOUT;
        }catch(Exception ex){
            log(ELogType.ERR,ex);result=EProcResult.FAULT;
        }
        return result;
    }
    
    /**
     * Background firmware writer: checks for a bootloader, switches into bootloader mode if
     * needed, checks the image size, writes every page in 16-byte chunks, then finishes with the
     * CRC. Setting bi to null marks failure and skips each later step.
     */
    private class FWUpdater implements Runnable{
        private byte[] data;
        private int crc;
        private Instance.ProgressHandler ph;
        public FWUpdater(byte[] l_data,int l_crc,Instance.ProgressHandler l_ph){
            data=l_data;crc=l_crc;ph=l_ph;
        }
                

        @Override
        public void run(){
            String error=null;
            EProcResult epr=EProcResult.OK;
            try{
                Bus5277Packet resp_b5p;
                BodyInfo bi=null;
                resp_b5p=(Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.INFO,addr.intValue()),4+32,20L,false);
                if(EResp.OK!=resp_b5p.get_resp()){
                    error="FW update, can't get info";epr=EProcResult.BAD_CONNECTION;bi=null;
                }else{
                    bi=new BodyInfo(((BodyRaw)resp_b5p.get_body()).get_data(),0);
                    // Bootloader version 0 or 255 is treated as no bootloader, and the update
                    // stops with UNSUPPORTED.
                    if(0==bi.get_bldr_version()||255==bi.get_bldr_version()){
                        error="FW update, no bootloader";epr=EProcResult.UNSUPPORTED;bi=null;
                    }else if(!bi.is_bldr_mode()){
                        // After asking for bootloader mode the info is read again to confirm the
                        // device really switched.
                        resp_b5p=(Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.BLDR_MODE,addr.intValue()),4,20L,false);
                        if(EResp.OK!=resp_b5p.get_resp()){
                            error="FW update, can't set bootloader mode";epr=EProcResult.FAULT;bi=null;
                        }else{
                            resp_b5p=(Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.INFO,addr.intValue()),4+32,20L,false);
                            if(EResp.OK!=resp_b5p.get_resp()){
                                error="FW update, can't get info";epr=EProcResult.FAULT;bi=null;
                            }else{
                                bi=new BodyInfo(((BodyRaw)resp_b5p.get_body()).get_data(),0);
                                if(!bi.is_bldr_mode()){
                                    error="FW update, can't no bootloader mode";epr=EProcResult.FAULT;bi=null;
                                }
                            }
                        }
                    }
                }
                if(null!=bi){
                    // The image must be exactly one flash's worth: 112 blocks of 128 bytes need
                    // 14,336 bytes.
                    int flash_size=bi.get_bldr_blocks_qnt()*bi.get_bldr_flash_pagesize();
                    if(data.length!=flash_size){
                        error="FW update, incorrect FW data size";epr=EProcResult.INVALID_DATA;bi=null;
                    }
                }
                if(null!=bi){
                    int percents=0;
                    ph.update(null, percents);//send current state
                    // Number of 16-byte chunks per page, e.g. 8 for a 128-byte page.
                    int buffer_blocks_qnt=bi.get_bldr_flash_pagesize()/16;
                    for(int flash_block_num=0;null!=bi&&flash_block_num<bi.get_bldr_blocks_qnt();flash_block_num++){
                        // Progress is reported only when it has moved by at least 5 percent: with
                        // 112 blocks, block 6 gives 5 percent and triggers an update.
                        int _percents=(int)(flash_block_num*(100F/(float)bi.get_bldr_blocks_qnt()));
                        if(_percents-percents>=5){
                            percents=_percents;
                            ph.update(null, percents);//send current state
                        }
                        // A failed chunk sets bi to null, which ends both loops through their
                        // conditions.
                        for(int buffer_block_num=0;null!=bi&&buffer_block_num<buffer_blocks_qnt;buffer_block_num++){
                            // Chunk offset is page start plus chunk index times 16: block 2, chunk
                            // 3 with 128-byte pages starts at 304.
                            BodyBldrWrite bbw=new BodyBldrWrite(data,flash_block_num*bi.get_bldr_flash_pagesize()+buffer_block_num*16,16,flash_block_num,buffer_block_num);
                            resp_b5p=(Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.BLDR_WRITE,addr.intValue(),bbw),4/*packet*/,20L,false);
                            if(EResp.OK!=resp_b5p.get_resp()){
                                error="FW update, communication error";
                                epr=EProcResult.BAD_CONNECTION;
                                bi=null;
                            }
                        }
                    }
                }
                if(null!=bi){
                    // The final packet carries the CRC and waits much longer (3000) than the other
                    // requests.
                    resp_b5p=(Bus5277Packet)iface.communicate(new Bus5277Packet(EFunc.BLDR_DONE,addr.intValue(),new BodyBldrDone(crc)),4,3000L,false);
                    if(EResp.OK!=resp_b5p.get_resp()){
                        error="FW update, communication error";
                        epr=EProcResult.BAD_CONNECTION;
                        bi=null;
                    }
                }
                // Final progress at 100 carries the outcome; a null epr is sent only for interim
                // updates.
                ph.update(epr, 100);
            }catch(Exception ex){
                log(ELogType.ERR,ex);error="FW update, exception: "+ex.toString();epr=EProcResult.FAULT;
                ph.update(epr, 100);
            }
            if(null!=error)log(ELogType.ERR,error);
            // Clearing the flag lets fw_update start another update, whether this one failed or
            // not.
            flashing.set(false);
        }
    }
    
    public EProcResult fw_update(byte[] l_data,byte[] l_crc,Instance.ProgressHandler l_ph){
        // compareAndSet lets only one update run per instance; a second call gets BUSY while the
        // first thread runs.
        if(flashing.compareAndSet(false, true)){
            l_ph.update(null, 0);//send current state
            // Only the first CRC byte is used, read as unsigned 0..255.
            new Thread(new FWUpdater(l_data,l_crc[0]&0x000000ff,l_ph)).start();
            // IN_ORDER only means the thread started; the outcome arrives through the progress
            // handler.
            return EProcResult.IN_ORDER;
        }
        return EProcResult.BUSY;
    }
    
    public EProcResult get_configuration(HashMap<Integer,ConfigurationRecord> l_records,boolean l_uid_addressing,ELang l_lang){
        EProcResult result=EProcResult.INVALID_DATA;
        try{
            Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(l_uid_addressing?new Bus5277Packet(EFunc.INFO,uid):new Bus5277Packet(EFunc.INFO,addr.intValue()),4+32,20L,false);
            if(EResp.OK==resp_b5p.get_resp()){
                BodyInfo bi=new BodyInfo(((BodyRaw)resp_b5p.get_body()).get_data(),0);
                // One record, key 0, holding the address read back from the device, with the
                // pattern "\\d".
                l_records.put(0,new TextfieldCR(0,ECRName.ADDRESS.get_text(l_lang),Integer.toString(bi.get_bus_addr()),"\\d"));
                result=EProcResult.OK;
            }else if(EResp.NO_ANSWER==resp_b5p.get_resp())
                result=EProcResult.TIMEOUT;
        }catch(Exception ex){log(ELogType.ERR,ex);
            result=EProcResult.FAULT;
        }
        return result;
    }
    
    public EProcResult set_configuration(HashMap<Integer,ConfigurationRecord> l_records,boolean l_uid_addressing,ELang l_lang){
        EProcResult result=EProcResult.INVALID_DATA;
        try{
            // Record 0 holds the new address; if it equals the current one, INVALID_DATA is
            // returned without sending anything.
            int _addr=Integer.parseInt(l_records.get(0).get_value());
            if(_addr==addr.intValue())
                return result;
            result=EProcResult.INVALID_DATA;
            BodyRaw body=new BodyRaw(new byte[]{(byte)_addr},0,1);
            // The new address travels as a single byte, so values above 127 wrap when cast.
            Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(l_uid_addressing?new Bus5277Packet(EFunc.ADDR_SET,uid,body):new Bus5277Packet(EFunc.ADDR_SET,addr.intValue(),body),4,20L,false);
            if(EResp.OK==resp_b5p.get_resp())
                return EProcResult.OK;
            else if(EResp.NO_ANSWER==resp_b5p.get_resp())
                return EProcResult.TIMEOUT;
        }catch(Exception ex){log(ELogType.ERR,ex);
            result=EProcResult.FAULT;
        }return result;
    }
    
    public EProcResult restart(boolean l_uid_addressing){
        EProcResult result=EProcResult.INVALID_DATA;
        try{
            // Any answer other than OK or NO_ANSWER leaves INVALID_DATA.
            Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(l_uid_addressing?new Bus5277Packet(EFunc.RESTART,uid):new Bus5277Packet(EFunc.RESTART,addr.intValue()),4,20L,false);
            if(EResp.OK==resp_b5p.get_resp()){
                result=EProcResult.OK;
            }else if(EResp.NO_ANSWER==resp_b5p.get_resp()){
                result=EProcResult.TIMEOUT;
            }
        }catch(Exception ex){
            log(ELogType.ERR,ex);result=EProcResult.FAULT;
        }
        return result;
    }
    
    public EProcResult reset(boolean l_uid_addressing){
        EProcResult result=EProcResult.INVALID_DATA;
        try{
            // Waits 100 here, longer than the 20 used for restart.
            Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(l_uid_addressing?new Bus5277Packet(EFunc.RESET,uid):new Bus5277Packet(EFunc.RESET,addr.intValue()),4,100L,false);
            if(EResp.OK==resp_b5p.get_resp()){
                result=EProcResult.OK;
            }else if(EResp.NO_ANSWER==resp_b5p.get_resp()){
                result=EProcResult.TIMEOUT;
            }
        }catch(Exception ex){
            log(ELogType.ERR,ex);result=EProcResult.FAULT;
        }
        return result;
    }
    
    public EProcResult full_reset(boolean l_uid_addressing){
        EProcResult result=EProcResult.INVALID_DATA;
        try{
            // Same flow and timeout as reset, but with the FULL_RESET function.
            Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(l_uid_addressing?new Bus5277Packet(EFunc.FULL_RESET,uid):new Bus5277Packet(EFunc.FULL_RESET,addr.intValue()),4,100L,false);
            if(EResp.OK==resp_b5p.get_resp()){
                result=EProcResult.OK;
            }else if(EResp.NO_ANSWER==resp_b5p.get_resp()){
                result=EProcResult.TIMEOUT;
            }
        }catch(Exception ex){
            log(ELogType.ERR,ex);result=EProcResult.FAULT;
        }
        return result;
    }
    
/**
 * Records the port mode, then reads values from l_data in order; measure keys are the type id
 * combined with 0x40000000, or 0x41000000 for the second DS18B20X2 sensor. A null measure type
 * reads every value the mode has.
 */
protected void eport_parser(E5277_PM l_pm,EMeasureType l_measure_type,BodyRaw l_data,HashMap<Integer,Object> l_measures){
        l_measures.put(EMeasureType.EPORT_MODE.get_id(), l_pm.get_id());
        switch(l_pm){
        case PM_NONE:
            break;
        case PM_AM2301:
            if(null==l_measure_type){
                // With no measure type named, temperature is read first and humidity second,
                // matching the order of bytes in l_data.
                l_measures.put(0x40000000|EMeasureType.TEMPERATURE.get_id(),l_data.get_sdnf());
                l_measures.put(0x40000000|EMeasureType.RELATIVE_HUMIDITY.get_id(),l_data.get_sdnf());
            }else if(EMeasureType.TEMPERATURE==l_measure_type){
                l_measures.put(0x40000000|EMeasureType.TEMPERATURE.get_id(),l_data.get_sdnf());
            }else if(EMeasureType.RELATIVE_HUMIDITY==l_measure_type){
                l_measures.put(0x40000000|EMeasureType.RELATIVE_HUMIDITY.get_id(),l_data.get_sdnf());
            }else
                log(ELogType.ERR, "Invalid measure type:"+l_measure_type+", for port mode:"+l_pm);
            break;
        case PM_DS18B20:
            if(null==l_measure_type||EMeasureType.TEMPERATURE==l_measure_type)
                l_measures.put(0x40000000|EMeasureType.TEMPERATURE.get_id(),l_data.get_sdnf());
            else
                log(ELogType.ERR, "Invalid measure type:"+l_measure_type+", for port mode:"+l_pm);
            break;
        case PM_DS18B20X2:
            if(null==l_measure_type||EMeasureType.TEMPERATURE==l_measure_type){
                l_measures.put(0x40000000|EMeasureType.TEMPERATURE.get_id(),l_data.get_sdnf());
                // Two sensors on one port: the first value goes under the 0x40000000 key and the
                // second under the 0x41000000 key.
                l_measures.put(0x41000000|EMeasureType.TEMPERATURE.get_id(),l_data.get_sdnf());
            }else
                log(ELogType.ERR, "Invalid measure type:"+l_measure_type+", for port mode:"+l_pm);
            break;
        case PM_DI:
        case PM_DIH:
            // Both input modes store only the lowest bit of one byte as a boolean.
            if(null==l_measure_type||EMeasureType.DATA_PORT==l_measure_type)
                l_measures.put(0x40000000|EMeasureType.DATA_PORT.get_id(),0x0000!=(l_data.get_byte()&0x0001));
            else
                log(ELogType.ERR, "Invalid measure type:"+l_measure_type+", for port mode:"+l_pm);
            break;
        default:
            log(ELogType.ERR, "Unsupported port mode:"+l_pm);
            break;
        }
    }
    
        /**
         * Repeats a discovery exchange: each request sends a bit counter and an 8-byte state,
         * starting at counter 0 with all bytes 0xFF, and the device answers with a new counter and
         * state.
         */
        public EProcResult discovery_1w(HashMap<Integer,ConfigurationRecord> l_records,boolean l_uid_addressing,ELang l_lang){
        EProcResult result=EProcResult.INVALID_DATA;
        try{
            LinkedList<byte[]> rams=new LinkedList<>();
            byte bit_cntr=0;
            byte[] cur_ram={(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff,(byte)0xff};
            ByteBuffer bb=ByteBuffer.allocate(9);
            while(true){
                bb.clear();
                bb.put(bit_cntr);bb.put(cur_ram);
                log(ELogType.DBG, toString(),"send bit_cntr:"+bit_cntr+",RAM:"+Utils.printHexBinary(cur_ram));
                Bus5277Packet reqv_b5p=l_uid_addressing?new Bus5277Packet(EFunc.DISCOVERY,uid,new BodyRaw(bb.array(),0,9)):new Bus5277Packet(EFunc.DISCOVERY,addr.intValue(),new BodyRaw(bb.array(),0,9));
                // The reply must be 13 bytes, a 4-byte header plus the 9-byte body; anything else
                // or a bad transport result ends with INVALID_DATA.
                Bus5277Packet resp_b5p=(Bus5277Packet)iface.communicate(reqv_b5p,13,1000L,false);
                if(EProcResult.OK!=resp_b5p.get_result()||null==resp_b5p.get_body()||9!=((BodyRaw)resp_b5p.get_body()).get_length())
                    return EProcResult.INVALID_DATA;//processing error
                try{
                    BodyRaw br=(BodyRaw)resp_b5p.get_body();
                    byte _bit_cntr=(byte)br.get_byte();
                    cur_ram=br.get_part(8);
                    log(ELogType.DBG, toString(),"got bit_cntr:"+_bit_cntr+",RAM:"+Utils.printHexBinary(cur_ram));
                    // An unchanged counter means the search made no progress, so it stops instead
                    // of looping forever.
                    if(_bit_cntr==bit_cntr){
                        log(ELogType.ERR, toString(),"bit_cntr not changed:"+bit_cntr);
                        return EProcResult.INVALID_DATA;//bit cntr not changed error
                    }
                    bit_cntr=_bit_cntr;
                    // Counter 64 ends the search, and the state sent with it is not kept; every
                    // earlier reply's 8 bytes are added as one found entry.
                    if(64==bit_cntr){
                        log(ELogType.DBG, toString(),"done, rams qnt:"+rams.size());
                        break;//done
                    }else{
                        rams.add(cur_ram);
                        continue;
                    }
                }catch(Exception ex){
                    log(ELogType.ERR, ex.toString());
                    return EProcResult.FAULT;
                }
            }
            int index=0;
            // Entries become records keyed from 0 in the order found, shown as hex text.
            for(byte[] ram : rams){
                l_records.put(index,new TextfieldCR(index++,"1w RAM",Utils.printHexBinary(ram),"^(([0-9]|[a-f]|[A-F])([0-9]|[a-f]|[A-F]))*\\b",true));
            }
            result=EProcResult.OK;
        }catch(Exception ex){
            log(ELogType.ERR,ex);
            result=EProcResult.FAULT;
        }
        return result;
    }
}
