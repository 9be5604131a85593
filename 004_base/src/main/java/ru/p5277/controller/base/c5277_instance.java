/*
 * Holds the controller runtime's shared state and wires its parts together. Either constructor
 * sets up logging and registers the BouncyCastle security provider. A start overload then loads
 * the config, resolves a site id and from it a server host, and builds a WClient whose incoming
 * packets go to FunctionManager. Unless the allowed type is CLOUD, start also opens a UDP server
 * and a TCP WServer on CLIENT_PORT, whose packets go to LocalFunctionManager, and then it starts
 * the communicator and the scenario dispatcher. Other components receive this instance and read
 * the logger, settings, clock offset and managers through its getters, several of which stay null
 * until start has run.
 */
package ru.p5277.controller.base;

import calnera.DeviceStorage;
import calnera.Utils;
import calnera.enums.ELogType;
import calnera.enums.EProtocolType;
import calnera.instances.Executable;
import calnera.instances.Instance;

import java.io.File;
import java.io.FileWriter;
import java.security.Security;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.orders.Order;
import ru.p5277.controller.base.local.scenarios.ScenarioDispatcher;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;
import ru.p5277.controller.base.network.SessionManager;
import ru.p5277.controller.base.network.UDPServer;
import ru.p5277.controller.base.network.functions.FunctionManager;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.p5277.controller.base.services.AudioManager;
import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.app.RecvHandler;
import ru.pp.w5277c.wprot.app.WClient;
import ru.pp.w5277c.wprot.app.WReceiver;
import ru.pp.w5277c.wprot.app.WServer;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.wPacket;

public class c5277_instance {
    public static final int SERVER_PORT=5277;
    public static final int CLIENT_PORT=15277;
    public static final String VERSION="0.16";
    public static final long INFORM_PERIOD=300;
    /**
     * Exit codes passed to shutdown(int) and kept for get_exit_status; the no-argument shutdown
     * uses EXIT_STATUS_OK.
     */
    public static final int EXIT_STATUS_OK=0;
    public static final int EXIT_STATUS_UPDATE=2;
    /**
     * Used as the timeout for the server-side TCPWLink and the WClient; the local TCP server link
     * uses 3000 instead.
     */
    public static final int SOCKET_TIMEOUT=15000;

    /**
     * Points to this object so the anonymous RecvHandler classes in start can pass the instance to
     * FunctionManager and LocalFunctionManager, where a bare this would be the handler itself.
     */
    public c5277_instance inst;
    private int port;//Действующий порт
    private boolean scenarios_logging=false;
    private boolean protocol_logging=false;
    /**
     * Captured when the object is constructed, not when start runs; get_start_timestamp adds
     * time_delta to it.
     */
    private long start_timestamp=System.currentTimeMillis();//Время старта приложения
    /**
     * Offset in milliseconds added to the system clock by get_current_time; it changes only
     * through set_time_delta.
     */
    private long time_delta=0;//Разница времени от измеренной на сервере

    private Log log;
    private Config config;
    private Loader loader;
    private SessionManager session_manager;
    /**
     * Stays null in BY_CLIENT mode, so callers of get_wc must expect null.
     */
    private WClient wclient=null;
    /**
     * Both local_server and udp_server are created only when start reaches the server part with an
     * allowed type other than CLOUD; otherwise they stay null.
     */
    private WServer local_server;
    private UDPServer udp_server;
    private AudioManager audio_manager;
    private Communicator communicator=null;
    private ScenarioDispatcher scenario_dispatcher;
    private String info="";
    private int site_id;
    private HashMap<Integer,String> hosts=new HashMap<>();
    private EControllerType allowed_type=null;
    private boolean shell_exec_allowed=true;
    private boolean traffic_compress=false;
    private File watchdog_file=null;
    private Timer watchdog_timer=null;
    private String server_host=null;
    private InformEventHandler ie_handler=null;
    /**
     * Null until shutdown(int) runs, so a non-null value shows that shutdown has begun.
     */
    private Integer exit_status=null;
    private RealInterface bluetooth_iface=null;
    /**
     * Overwritten by every start overload, so the UDP default only applies before start.
     */
    private EProtocolType protocol_type=EProtocolType.UDP;
    private DeviceStorage vs;


    //***** Init *****
    public c5277_instance() throws Exception {
        inst=this;
        info="";
        //Заглушка для отключения логгирования
        log=new Log(){
            // get_records returns null here rather than an empty list, so code reading records
            // through get_log must handle null.
            @Override
            public LinkedList<LogRecord> get_records() {
                return null;
            }

            @Override
            public void put_record(LogRecord l_record) {
            }

            @Override
            public void set_informed(Collection<LogRecord> l_records) {
            }

            @Override
            public void log(ELogType l_type, String l_tag, Object l_message) {
            }
        };

        // Registers BouncyCastle with the JCA so that later provider lookups by name can find it;
        // both constructors do this.
        Security.addProvider(new BouncyCastleProvider());
    }

    public c5277_instance(Log log,String info, DeviceStorage vs) throws Exception {
        inst=this;
        this.log=log;
        this.vs=vs;
        // Logs the version banners through the supplied logger before info is stored, so the
        // logger must already be usable.
        log(ELogType.INF,this.toString(),"---c5277_lib, v."+c5277_instance.VERSION+"---------");
        log(ELogType.INF,this.toString(),"---calnera, v.0.1.6---------");
        log(ELogType.INF,this.toString(),"LOG LEVEL "+log.get_level().toString());
        this.info=info;

        Security.addProvider(new BouncyCastleProvider());
    }

    public int libShellExec(Instance inst,String ...args) throws Exception {
        // Runs the shell command only when the given Instance implements Executable and returns
        // its result; any other Instance gets 1 without anything being executed. The parameter
        // shadows the inst field.
        if(inst instanceof Executable) {
            return ((Executable) inst).shellExec(args);
        }
        return 1;
    }

    public void start(int l_site_id, Config l_config, Loader l_loader) throws Exception {
        // Convenience overloads: they default the port to SERVER_PORT, the Bluetooth interface to
        // null and the protocol to TCP, and leave the allowed type null when it is not given.
        start(l_site_id, SERVER_PORT, l_config, l_loader, null,null,EProtocolType.TCP);
    }

    public void start(int l_site_id, Config l_config, Loader l_loader, EControllerType l_allowed_type) throws Exception {
        start(l_site_id, SERVER_PORT, l_config, l_loader,l_allowed_type,null,EProtocolType.TCP);
    }

    public void start(int l_site_id, int l_port, Config l_config, Loader l_loader, EControllerType l_allowed_type) throws Exception {
        start(l_site_id, l_port, l_config, l_loader,l_allowed_type,null,EProtocolType.TCP);
    }

    public void start(int l_site_id, int l_port, Config l_config, Loader l_loader,EControllerType l_allowed_type, EProtocolType l_protocol_type) throws Exception {
        start(l_site_id,l_port, l_config, l_loader,l_allowed_type,null,l_protocol_type);
    }

    public void start(int l_site_id,int l_port, Config l_config, Loader l_loader,EControllerType l_allowed_type, RealInterface l_ext_bl_iface,EProtocolType l_protocol_type) throws Exception {
        allowed_type=l_allowed_type;
        bluetooth_iface=l_ext_bl_iface;

        // The managers are created before config.load, so they exist even if loading or host
        // resolution later throws.
        audio_manager=new AudioManager(this);
        session_manager=new SessionManager(this);
        communicator=new Communicator(this);

        scenario_dispatcher=new ScenarioDispatcher(this);
        protocol_type=l_protocol_type;
        port=l_port;
        loader=l_loader;
        config=l_config;

        config.load();

        // BY_CLIENT mode skips site resolution, the server connection, the local servers, the
        // communicator and the scenario dispatcher, leaving all of them unstarted.
        if(null!=l_allowed_type && EControllerType.BY_CLIENT==l_allowed_type) {
            log(ELogType.INF, this.toString(), "---BY_CLIENT MODE");
        } else {

            //SITE ID
            if(-1!=config.get_site_id()) {
                site_id=config.get_site_id();
                log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " from config ---------");
            } else {
                if(-1!=l_site_id) {
                    site_id=l_site_id;
                    log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " from app ---------");
                } else {
                    try {
                        // A missing resource makes getResourceAsStream return null, so the Scanner
                        // constructor throws; a non-integer first token makes nextInt throw.
                        // Either case falls through to the next source.
                        Scanner sc=new Scanner(getClass().getResourceAsStream("/resources/siteid.txt"));
                        site_id = sc.nextInt();
                        sc.close();
                        log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " from resource ---------");
                    } catch (Exception ex) {
                        try {
                            Scanner sc=new Scanner(getClass().getResourceAsStream("/siteid.txt"));
                            site_id = sc.nextInt();
                            sc.close();
                            log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " from resource ---------");
                        } catch (Exception ex2) {
                            site_id=1;//default
                            log(ELogType.INF, this.toString(), "---SITE ID:" + Integer.toString(site_id) + " default ---------");
                        }
                    }
                }
            }

            //**Вычисляем адрес сервера
            server_host=null;
            // Only site ids 0 to 4 map to a host. Any other id leaves server_host null, and start
            // then throws after the config is loaded and the managers are built.
            switch (site_id) {
                case 0:
                    server_host = "localhost";
                    break;
                case 1:
                    server_host = "site-a.example";
                    break;
                case 2:
                    server_host = "customer-b.example";
                    break;
                case 3:
                    server_host = "lab.customer-b.example";
                    break;
                case 4:
                    server_host = "service.site-a.example";
                    break;
            }
            if(null==server_host) throw new Exception("Unknkown host, site_id:"+Integer.toString(site_id));

            log(ELogType.INF,this.toString(),"Server address: "+server_host+":"+port+"["+protocol_type+"]");

            //***WProt
            LogHandler wlh=new LogHandler(){
                @Override
                public void info(Object l_obj) {
                    // protocol_logging is read on every call, so set_protocol_logging takes effect
                    // after the handler is created; with the flag off, all three levels are
                    // dropped.
                    if(protocol_logging) log.log(ELogType.INF,"WProt",l_obj);
                }

                @Override
                public void error(Object l_obj) {
                    if(protocol_logging) {
                        if (l_obj instanceof Exception) {
                            // Exception objects are logged as full stack traces; any other object
                            // is passed to the log unchanged.
                            log.log(ELogType.ERR, "WProt", Utils.exception_stacktrace((Exception) l_obj));
                        } else {
                            log.log(ELogType.ERR, "WProt", l_obj);
                        }
                    }
                }

                @Override
                public void panic(Object l_obj) {
                    if(protocol_logging) log.log(ELogType.PNC,"WProt",l_obj);
                }
            };

            //All protocol types currently use the TCP link
            switch (protocol_type) {
                case TCP:
                default:
                    // The client connects to server_host on the chosen port; each packet it
                    // receives is handed to FunctionManager.exec, and the packet returned becomes
                    // the reply.
                    NetWLink wlink=new TCPWLink(server_host,port,SOCKET_TIMEOUT,wlh);
                    wclient=new WClient(wlink,SOCKET_TIMEOUT, new RecvHandler() {
                        @Override
                        public wPacket recv(WReceiver l_recv, wPacket l_packet, String l_remote_addr) throws Exception {
                            return  FunctionManager.exec(inst, l_packet);
                        }
                    });
                    wclient.set_dicts(EProtocolCode.ABSENT, wDict.ACTION);

                    //***Server part
                    if(null==allowed_type || EControllerType.CLOUD!=allowed_type) {
                        //UDP Server
                        udp_server = new UDPServer(this, CLIENT_PORT);
                        //TCP Server
                        local_server = new WServer(new TCPWLink(CLIENT_PORT, 3000, wlh), new RecvHandler() {
                            @Override
                            public wPacket recv(WReceiver l_receiver, wPacket l_packet, String l_remote_addr) throws Exception {
                                // Local requests also carry the remote address, which
                                // LocalFunctionManager receives along with the packet.
                                return LocalFunctionManager.exec(inst,l_packet, l_remote_addr);
                            }
                        }, 2, 4, 3000);
                    }

                    //***Support part
                    communicator.start();

                    //Scenario Dispatcher
                    scenario_dispatcher.start();
                    break;
            }
        }
    }

    public void shutdown() {
        shutdown(EXIT_STATUS_OK);
    }

    /**
     * Each component is null-checked, so shutdown works before start, after a failed start, or in
     * BY_CLIENT mode. The communicator and dispatcher are stopped first, then comes a one-second
     * pause, and only then are the network endpoints closed; an interrupted sleep is ignored.
     */
    public void shutdown(int l_exit_status) {
        exit_status=l_exit_status;

        log(ELogType.DBG,"Shutdown... with code "+Integer.toString(exit_status));

        //Communicator
        if(null!=communicator) communicator.shutdown();

        //Scenario Dispatcher
        if(null!=scenario_dispatcher) scenario_dispatcher.shutdown();

        try {
            Thread.sleep(1000);
        } catch (Exception e) {}

        //**TCP
        if(null!=wclient) wclient.shutdown();
        if(null!=local_server) local_server.shutdown();
        //**UDP
        if(null!=udp_server) udp_server.shutdown();

        //Disable project
        Project project=null==config?null:config.getProject();
        if(null!=project) {
            project.disable();
        }

        if(null!=watchdog_timer) {
            // The timer is cancelled before the final write, so no later scheduled tick writes "."
            // over the "V".
            watchdog_timer.cancel();
            try {
                FileWriter fw=new FileWriter(watchdog_file);
                fw.write("V");
                fw.close();
                log(ELogType.DBG,"Watchdog stopped");
            } catch (Exception ex) {
                log(ELogType.ERR,ex);
            }
        }

        log.finish();
    }

    //***** Access *****
    public Config getConfig() {
        return config;
    }

    //***** Settings *****
    public void set_scenarios_logging(boolean l_logging) {
        // Only stores the flag and logs the change; other code reads it through
        // is_scenarios_logging.
        scenarios_logging=l_logging;
        log(ELogType.INF,this.toString(),"SCEANRIOS LOGGING "+((scenarios_logging)?"ENABLED":"DISABLED"));
    }

    public boolean is_scenarios_logging() {
        return scenarios_logging;
    }

    public void set_protocol_logging(boolean l_logging) {
        protocol_logging=l_logging;
        log(ELogType.INF,this.toString(),"PROTOCOL LOGGING "+((protocol_logging)?"ENABLED":"DISABLED"));
    }

    public boolean is_protocol_logging() {
        return protocol_logging;
    }

    /**
     * Only stores the flag here; readers use get_traffic_compress.
     */
    public void set_traffic_compress(boolean l_traffic_compress) {
        traffic_compress=l_traffic_compress;
    }
    public boolean get_traffic_compress() {
        return traffic_compress;
    }

    //**LOG
    public void log(Object l_record) {
        // These shortcuts log with an empty tag; the first one also fixes the level to INF.
        log.log(ELogType.INF,"",l_record);
    }

    public void log(ELogType l_type, Object l_record) {
        log.log(l_type,"",l_record);
    }

    public void log(ELogType l_type, String l_tag, Object l_record) {
        log.log(l_type,l_tag,l_record);
    }

    public Log get_log() {
        return log;
    }

    public void set_time_delta(long l_time_delta) {
        // A new delta replaces the current one only if the two differ by more than 22500 ms. With
        // a current delta of 0, a new value of 30000 is applied, while 20000 is ignored.
        if(Math.abs(time_delta-l_time_delta)>22500) {
            log("***Changed time delta:"+Long.toString(l_time_delta)+", now is:"+Long.toString(System.currentTimeMillis()+time_delta));
            time_delta=l_time_delta;
        }
    }

    public void watchdog_enable(String l_filename) {
        try {
            watchdog_file=new File(l_filename);
            // FileWriter truncates the file on each open, so the file holds one character: "1" on
            // enable, "." after each tick, "V" after shutdown.
            FileWriter fw=new FileWriter(watchdog_file);
            fw.write("1");
            fw.close();
            log(ELogType.INF,"Watchdog enabled");

            watchdog_timer=new Timer("Watchdog timer");
            // The first tick comes 5000 ms after enabling, then one every 5000 ms. A failed write
            // is logged and the timer keeps running.
            watchdog_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        FileWriter fw=new FileWriter(watchdog_file);
                        fw.write(".");
                        fw.close();
                    } catch (Exception ex) {
                        log(ELogType.ERR,ex);
                    }
                }
            },5000,5000);
        } catch (Exception ex) {
            log(ELogType.ERR,ex);
        }
    }

    //***** Execution *****
    public void exec_order(Order l_order) {
        // Exceptions from the order are logged and not rethrown, so the caller never sees a
        // failure.
        try {
            log("Executing "+l_order.toString());
            l_order.exec();
        } catch(Exception ex) {
            log(ELogType.ERR,ex);
        }
    }

    public void exec_command(Command l_command) {
        // Looks up the target device by the command's device id in the current project's device
        // map, queues the command on it, and then triggers an inquiry request. This needs start to
        // have loaded the config.
        Device device=config.getProject().get_devices().get(l_command.get_device_id());
        device.add_command(l_command);
        device.inquiry_request(false);
    }

    public long get_current_time(){
        // For example, a system time of 1000 ms with a delta of 250 gives 1250.
        return System.currentTimeMillis()+time_delta;
    }
    public long get_time_delta(){
        return time_delta;
    }
    public long get_start_timestamp() {
        // Applies the current delta to the start time, so the result moves whenever set_time_delta
        // changes the offset.
        return start_timestamp+time_delta;
    }

    public Loader get_loader(){
        return loader;
    }

    public UDPServer get_udp_server(){return udp_server;}

    public Communicator getCommunicator() {
        return communicator;
    }

    public ScenarioDispatcher get_scenario_dispatcher(){
        return scenario_dispatcher;
    }

    public String get_info() {
        return info;
    }

    public AudioManager get_audio_manager(){
        return audio_manager;
    }

    public SessionManager get_session_manager(){
        return session_manager;
    }

    public void set_shell_execute_allowed(boolean l_value){
        shell_exec_allowed=l_value;
    }

    public boolean get_shell_execute_allowed(){
        return shell_exec_allowed;
    }

    public EControllerType get_allowed_type(){
        return allowed_type;
    }

    public String get_server_host() {
        return server_host;
    }

    public void set_me_handler(InformEventHandler l_me_handler) {
        // Stores the InformEventHandler for other components to read through get_me_handler; null
        // clears it.
        ie_handler=l_me_handler;
    };

    public InformEventHandler get_me_handler() {
        return ie_handler;
    }

    public Integer get_exit_status(){
        return exit_status;
    }

    public EProtocolType get_protocol_type() {
        return protocol_type;
    }

    public int get_port() {
        return port;
    }

    public RealInterface get_ext_bl_iface() {
        return bluetooth_iface;
    }

    public WClient get_wc() {
        return wclient;
    }

    public DeviceStorage getVS(){
        return vs;
    }

    @Override
    public String toString(){
        // "Main" is the tag used in this class's own log calls, since they pass this.toString().
        return "Main";
    }
}
