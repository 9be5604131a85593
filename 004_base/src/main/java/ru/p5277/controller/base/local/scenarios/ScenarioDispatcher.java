/*
 * Runs as a background thread that, about every half second or when woken by force(), evaluates
 * the scenarios of the active project and carries out their informs and controls. For each
 * scenario it snapshots the measures of the devices named in its measure conditions, then settles
 * a three-valued execute flag from reasons, periods, blocking factors, conditions and the first
 * common trigger. Other threads feed the loop through shared collections: execute() queues forced
 * runs, add_groups() requests group start or stop, and add_command/add_commands keep the latest
 * command per device and channel; each call wakes the loop. A group request moves the group from
 * START_REQUEST or STOP_REQUEST to STARTED or STOPPED after one pass.
 */
package ru.p5277.controller.base.local.scenarios;

import calnera.enums.ELogType;
import calnera.enums.EMeasureType;
import calnera.scenarios.SCMeasures;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureCondition;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;
import ru.p5277.controller.base.local.scenarios.conditions.SRCondition;
import ru.p5277.controller.base.local.scenarios.controls.DevicesControl;
import ru.p5277.controller.base.local.scenarios.controls.SRControl;
import ru.p5277.controller.base.local.scenarios.controls.ScenariosExecControl;
import ru.p5277.controller.base.local.scenarios.controls.ScenariosStopControl;
import ru.p5277.controller.base.local.scenarios.factors.BlockerFactor;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;
import ru.p5277.controller.base.local.scenarios.informs.ScriptInform;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;
import ru.p5277.controller.base.local.scenarios.reasons.EventReason;
import ru.p5277.controller.base.local.scenarios.reasons.EventReason_old;
import ru.p5277.controller.base.local.scenarios.reasons.IntExecReason;
import ru.p5277.controller.base.local.scenarios.reasons.MeasuresUpdateReason;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.p5277.controller.base.local.scenarios.reasons.StartScenarioGroupReason;
import ru.p5277.controller.base.local.scenarios.reasons.StopScenarioGroupReason;
import ru.p5277.controller.base.local.scenarios.triggers.CommonTrigger;

/**
 * Extends Thread, so the owner starts it with start(); run() loops until shutdown() clears
 * enabled.
 */
public class ScenarioDispatcher extends Thread{
    
    /**
     * Longest wait in milliseconds between passes; force() ends the wait early.
     */
    private final static long PERIOD = 500;
    /**
     * Source of the current time, config, log settings and communicator for every pass.
     */
    private final c5277_instance root_inst;
    
    /**
     * Latest command per device id and then per channel number, filled under a lock on this map
     * and handed to EventReason_old checks in run().
     */
    private HashMap<Long,Map<Integer,Command>> commands = 
            new HashMap<>();
    
    /**
     * Volatile so a shutdown() from another thread is seen by the loop; it is checked before and
     * after each wait, so a pass is skipped once it is cleared.
     */
    private volatile boolean enabled=true;
    private boolean informed=false;
    /**
     * Monitor used only for the timed wait in run() and the notify in force().
     */
    private final Object mutex = new Object();
    /**
     * Scenarios queued for a forced run; synchronized because execute() adds from callers while
     * run() removes and adds during a pass. An entry stays queued until its scenario is reached in
     * a pass where its group is active, its location enabled and the scenario itself enabled.
     */
    private Set<Scenario> for_execute = Collections.synchronizedSet(new HashSet<>());
    /**
     * Groups awaiting a start request; this set and stop_groups are both guarded by the lock on
     * start_groups, in add_groups and in run().
     */
    private final HashSet<ScenarioGroup> start_groups = new HashSet<>();
    /**
     * Groups awaiting a stop request; drained before start_groups in each pass.
     */
    private final HashSet<ScenarioGroup> stop_groups = new HashSet<>();
    
    /**
     * Only stores the instance; the loop begins when the caller starts the thread.
     */
    public ScenarioDispatcher(c5277_instance l_root_inst){
        setName("ScenarioDispatcher");
        root_inst = l_root_inst;
    }
    
    public void run(){
        while (enabled){
            try {
                synchronized (mutex){
                
                    // Sleeps up to PERIOD ms or until force() calls notify; a notify sent while
                    // the thread is busy outside this wait is not remembered, but the next timed
                    // wait still ends within PERIOD.
                    mutex.wait(PERIOD);
                }
                // Re-checked after the wait so a shutdown() during the wait skips the pass.
                if (enabled){
                    // One calendar per pass, set from the instance's current time, is shared by
                    // every period, event and control check in the pass.
                    Calendar calendar=Calendar.getInstance();
                    calendar.setTimeInMillis(root_inst.get_current_time());
                    // Set when any inform returns true; it is checked after each group and not
                    // reset within the pass, so once true it calls force() after every later group
                    // too.
                    boolean need_inform=false;
                    //получаем блок сценариев
                    Config config = root_inst.getConfig();
                    Project project=config.getProject();
                    // With no project loaded the pass is skipped and the loop waits again.
                    if (null==project)
                        continue;
                    ScenariosBlock scenarios_block = config.get_scenarios_block();
                    //сформируем список групп сценариев для перебора, их может быть переопределен
                    LinkedList<ScenarioGroup> scenario_groups = new LinkedList<>();
                    // Drains both request sets under the same lock add_groups uses. Stop requests
                    // come first, then start requests, then all groups of the block, so a
                    // requested group is visited once with its request state and, if it is also in
                    // the block, again after its state has settled. Example: a group in
                    // stop_groups gets STOP_REQUEST, fires its stop reasons, becomes STOPPED and
                    // is then skipped on its second visit.
                    synchronized (start_groups) {
                        for (ScenarioGroup _group : stop_groups) {
                            _group.set_state(EScenarioGroupState.STOP_REQUEST);
                            scenario_groups.add(_group);
                        }
                        stop_groups.clear();
                        // A group in both sets ends with START_REQUEST, since this runs after the
                        // stop loop; its stop reasons then never see STOP_REQUEST.
                        for (ScenarioGroup _group : start_groups) {
                            _group.set_state(EScenarioGroupState.START_REQUEST);
                            scenario_groups.add(_group);
                        }
                        start_groups.clear();
                        scenario_groups.addAll(scenarios_block.get_scenario_groups().values());
                    }
                    for (ScenarioGroup scenario_group : scenario_groups){
                        // Disabled groups and groups already STOPPED are skipped entirely; a
                        // STOPPED group only runs again after a start request sets START_REQUEST.
                        if (!scenario_group.is_disabled()
                                && EScenarioGroupState.STOPPED!=scenario_group.get_state()){
                        //проверяем локацию
                        Location location=project.get_locations().get(scenario_group.get_location_id());
                        // A missing or disabled location skips the whole group, including the
                        // state transitions at its end, so a pending START_REQUEST or STOP_REQUEST
                        // stays until the location is usable.
                        if (null!=location && !location.is_disabled()){
                        //перебираем сценарии
                        for (Scenario scenario : new LinkedList<>(scenario_group.get_scenarios().values())){
                            if(scenario.is_disabled())
                                continue;
                            // <editor-fold defaultstate="collapsed" desc="LOGS">
                            if (root_inst.is_scenarios_logging())
                            if (ELogLevel.PANIC==(root_inst.get_log().get_level()))
                            root_inst.log("ScenarioDispatcher checking "+scenario.toString());
                            // </editor-fold>
                            boolean datashots_updated=true;
                            //проверяем условия
                            boolean measure_condition_use_time_comparing=false;
                            
                            //datashot может обновиться в любое время, поэтому, чтобы данные не менялись
                            //во время проверки, соберем их сразу в новый объект
                            HashMap<Long, DeviceMeasures> new_dms = new HashMap();
                            
                            // Holds the scenario's measure conditions for the condition stage
                            // below; only MeasureCondition rules are added.
                            LinkedList<SRCondition> conditions = new LinkedList<>();
                            for (ScenarioRule condition : scenario.get_rules_by_group(EScenarioGroup.CONDITION)){
                                if (condition instanceof MeasureCondition){
                                    MeasureCondition measure_condition=(MeasureCondition)condition;
                                    conditions.add(measure_condition);
                                    // If any measure condition checks every time, a
                                    // MeasuresUpdateReason fires without comparing measures.
                                    measure_condition_use_time_comparing |= measure_condition.get_checking_everytime();
                                    
                                    for (Device device : measure_condition.get_devices()){
                                        // An inquiring or disabled device marks the snapshot
                                        // incomplete; the remaining devices are still read, but
                                        // the whole map is then not stored.
                                        if (device.isInquiring() || !device.get_enabled()){
                                            datashots_updated=false;
                                            continue;
                                        }
                                        // <editor-fold defaultstate="collapsed" desc="LOGS">
                                        if (root_inst.is_scenarios_logging())
                                        if (ELogLevel.PANIC==(root_inst.get_log().get_level()))
                                        root_inst.log("ScenarioDispatcher, datashot updated for "+device.toString());
                                        // </editor-fold>
                                        Datashot tmp = device.get_datashot();
                                        // Keyed by device id, so a device named by several
                                        // conditions is stored once, the last read winning.
                                        new_dms.put(device.getId(), new DeviceMeasures(
                                            device.getId(),
                                            device.get_uid(),
                                            tmp.getLastDataTimestamp(),
                                            tmp.get_full_measures()));
                                    }
                                }
                            }
                            // The scenario's measures are replaced only when every device was
                            // readable; otherwise get_dms() keeps the earlier snapshot.
                            if(datashots_updated)
                                scenario.update_dms(new_dms);
                            // Read per scenario, so it may differ from the pass calendar; all
                            // checks for this scenario use this one value.
                            long execTimestamp=root_inst.get_current_time();
                            // Any exception for this scenario is logged and the loop moves on to
                            // the next scenario.
                            try{
                                // Filled by measure condition checks and passed to SRInform.inform
                                // when the scenario executes.
                                Map<Integer, MeasureReasonItem> mris_by_mid= new HashMap<>();
                            
                                // The reason rule that fired last; it is not cleared when a later
                                // reason rule evaluates false.
                                SRReason reason=null;
                                // Three-valued: true runs informs and controls, false runs only
                                // stop-side informs, null means undecided and nothing is informed
                                // or controlled.
                                Boolean needExecute = null;
                                //если был принудительный запуск
                                if (for_execute.remove(scenario)){
                                    reason=new IntExecReason(root_inst, null);
                                    needExecute=true;
                                    if (root_inst.is_scenarios_logging())
                                        root_inst.log("^^^Int exec reason");
                                }else{
                                    //проверяем причины
                                    for (ScenarioRule _reason : scenario.get_rules_by_group(EScenarioGroup.REASON)){
                                        if (_reason instanceof StartScenarioGroupReason) {
                                            // A group-start reason always decides: false unless
                                            // the group is in START_REQUEST during this pass.
                                            needExecute=false;
                                            if (EScenarioGroupState.START_REQUEST==scenario_group.get_state()){
                                                reason=(SRReason)_reason;
                                                needExecute=true;
                                                // <editor-fold defaultstate="collapsed" desc="LOGS">
                                                if (root_inst.is_scenarios_logging())
                                                root_inst.log("ScenarioDispatcher, start group reason:"
                                                    +((StartScenarioGroupReason)_reason).toString());
                                                // </editor-fold>
                                                }
                                        } else
                                            if (_reason instanceof StopScenarioGroupReason) {
                                            // A group-stop reason always decides: false unless the
                                            // group is in STOP_REQUEST during this pass.
                                            needExecute=false;
                                            if (EScenarioGroupState.STOP_REQUEST==scenario_group.get_state()){
                                                reason=(SRReason)_reason;
                                                needExecute=true;
                                                // <editor-fold defaultstate="collapsed" desc="LOGS">
                                                if (root_inst.is_scenarios_logging())
                                                root_inst.log("ScenarioDispatcher, stop group reason:"
                                                    +((StopScenarioGroupReason)_reason).toString());
                                                // </editor-fold>
                                                }
                                        } else
                                            if (_reason instanceof MeasuresUpdateReason){
                                                // Fires on every pass without touching needExecute,
                                                // so with no other reason the flag stays null and
                                                // the conditions stage decides.
                                                if (measure_condition_use_time_comparing){
                                                    reason=(SRReason)_reason;
                                                    // <editor-fold defaultstate="collapsed" desc="LOGS">
                                                    if (root_inst.is_scenarios_logging())
                                                    if (ELogLevel.PANIC==(root_inst.get_log().get_level()))
                                                    root_inst.log("ScenarioDispatcher, measures update reason, by time comparing");
                                                    // </editor-fold>
                                                }else{
                                                    // Comparing measures needs a complete snapshot from
                                                    // this pass; if any device was unreadable this
                                                    // reason does not fire.
                                                    if (datashots_updated && null!=scenario.get_dms()){
                                                        if (((MeasuresUpdateReason)_reason)
                                                                .checkState(execTimestamp, scenario.get_dms())){
                                                            reason=(SRReason)_reason;
                                                            // <editor-fold defaultstate="collapsed" desc="LOGS">
                                                            if (root_inst.is_scenarios_logging())
                                                            if (ELogLevel.PANIC==(root_inst.get_log().get_level()))
                                                            root_inst.log("ScenarioDispatcher, measures update reason, check_state:true");
                                                            // </editor-fold>
                                                        }else{
                                                            // <editor-fold defaultstate="collapsed" desc="LOGS">
                                                            if (root_inst.is_scenarios_logging())
                                                            if (ELogLevel.PANIC==(root_inst.get_log().get_level()))
                                                            root_inst.log("ScenarioDispatcher, measures update reason, check_state:false");
                                                            // </editor-fold>
                                                            }
                                                    }
                                                }
                                            } else 
                                                if (_reason instanceof EventReason_old) {
                                                    // Tested against the shared command map; sets
                                                    // needExecute to the result but records the reason
                                                    // only when it fires.
                                                    needExecute=((EventReason_old)_reason).checkState(execTimestamp, commands);
                                                    if (needExecute)
                                                        reason=(SRReason)_reason;
                                                } else
                                                if (_reason instanceof EventReason) {
                                                    // Checked against the pass calendar with no log
                                                    // buffer.
                                                    needExecute=((EventReason)_reason).checkState(
                                                            execTimestamp, calendar, null);
                                                    if (needExecute){
                                                        reason=(SRReason)_reason;
                                                        // <editor-fold defaultstate="collapsed" desc="LOGS">
                                                        if (root_inst.is_scenarios_logging())
                                                        root_inst.log("ScenarioDispatcher, event reason:"
                                                            + ((EventReason)_reason).toString());
                                                        // </editor-fold>
                                                        }
                                                }else{
                                                    // Any other reason is false unless checkState
                                                    // returns true; a null result also counts as false.
                                                    needExecute=false;
                                                    // Gets a header only when scenario logging is on; it
                                                    // is passed to checkState and not logged here.
                                                    StringBuilder log_sb=new StringBuilder();
                                                    if (root_inst.is_scenarios_logging())
                                                        log_sb.append("\r\nScenario:'"
                                                                +scenario.toString()
                                                                +"',check other,");
                                                    Boolean local_result=((SRReason)_reason)
                                                            .checkState(execTimestamp, calendar,log_sb);
                                                    if (null!=local_result && local_result){
                                                        reason=(SRReason)_reason;
                                                        needExecute=true;
                                                    }
                                                }
                                    }
                                }
                                //если сработала причина сценария
                                if (null!=reason && !(reason instanceof IntExecReason)){
                                    //проверяем периоды
                                    boolean _need_execute = (null==needExecute)?true:needExecute;
                                    // Starts from needExecute, or true when undecided, and ANDs in
                                    // each period against the pass calendar. Example: a
                                    // MeasuresUpdateReason alone leaves needExecute null; a
                                    // forbidding period then turns it false, while allowing
                                    // periods leave it null.
                                    for (ScenarioRule period : scenario.get_rules_by_group(EScenarioGroup.PERIOD)){
                                        _need_execute &= ((SRPeriod)period).is_allowed(calendar);
                                    }
                                    //если разрешено, проверим внешние факторы, но только те, которые блокировать могут
                                    if (_need_execute){
                                        // Only BlockerFactor rules can veto; other external
                                        // factors are ignored, and none can turn false into true.
                                        for (ScenarioRule external_factor : scenario.get_rules_by_group(EScenarioGroup.EXTERNAL_FACTORS)){
                                            if (external_factor instanceof BlockerFactor) {
                                                _need_execute &= ((BlockerFactor) external_factor).is_allowed();
                                            }
                                        }
                                    }
                                    //применяем результат периодов и факторов; если результат не определен - только запрет
                                    if (null!=needExecute || null==needExecute && !_need_execute)
                                        needExecute=_need_execute;
                                }
                            
                                //проверяем условия, если все еще разрешено исполнять сценарий
                                AtomicBoolean is_event = new AtomicBoolean(false);
                                // Runs only for a non-forced reason that is not already refused.
                                // needExecute is set to true first, so an undecided reason becomes
                                // decided here; with no conditions it stays as it was.
                                if (null!=reason && !(reason instanceof IntExecReason)
                                        && (null==needExecute || needExecute) && !conditions.isEmpty()){
                                        needExecute=true;
                                        for(SRCondition condition : conditions){
                                            StringBuilder log_sb=new StringBuilder();
                                            if (root_inst.is_scenarios_logging())
                                                log_sb.append("\r\nScenario:'"+scenario.toString()+"',MR:");
                                            // A MeasureCondition with no stored snapshot is
                                            // skipped and leaves needExecute unchanged.
                                            if (condition instanceof MeasureCondition){
                                                //собственно только это условие и проверяем
                                                if (null!=scenario.get_dms()){
                                                    MeasureCondition measure_condition=(MeasureCondition)condition;
                                                    // Uses & rather than && so every measure condition's
                                                    // check_state is still called after one fails, each
                                                    // receiving is_event and mris_by_mid.
                                                    needExecute=needExecute & measure_condition.
                                                        check_state(execTimestamp, scenario.get_dms(), reason,
                                                                is_event, mris_by_mid, log_sb);
                                                }
                                            }else{
                                                needExecute = needExecute & condition
                                                        .check_state(execTimestamp,log_sb);
                                                }
                                        }
                                }
                                //проверяем триггеры
                                for (ScenarioRule trigger : scenario.get_rules_by_group(EScenarioGroup.TRIGGER)){
                                    // Rules that are not CommonTrigger are ignored.
                                    if (!(trigger instanceof CommonTrigger)) {
                                        continue;
                                    }
                                    // When the scenario executes on an event flagged by a measure
                                    // condition, the trigger is reset before it is asked.
                                    if (null!=needExecute && needExecute && is_event.get()){
                                        ((CommonTrigger)trigger).reset();
                                        if (root_inst.is_scenarios_logging()){
                                            StringBuilder sb=new StringBuilder();
                                            sb.append("Scenario '");
                                            sb.append(scenario.get_name());
                                            sb.append("'");
                                            sb.append(" trigger:'").append(trigger).append("' reset");
                                            root_inst.log(ELogType.INF, sb.toString());
                                        }
                                    }
                                    // The trigger has the final say and may change needExecute,
                                    // including from or to null.
                                    needExecute=((CommonTrigger)trigger).is_allowed(execTimestamp, needExecute);
                                    if (root_inst.is_scenarios_logging() && null!=needExecute) {
                                        StringBuilder sb=new StringBuilder();
                                        sb.append("Scenario '");
                                        sb.append(scenario.get_name());
                                        sb.append("'");
                                        sb.append(" trigger:'").append(trigger)
                                            .append("', result:").append(needExecute);
                                        root_inst.log(ELogType.INF, sb.toString());
                                    }
                                    // Only the first CommonTrigger is applied.
                                    break;
                                    }
                                // уведомляем о начале/окончании исполнения сценария
                                if (null!=needExecute){
                                    //выполняем уведомления
                                    for (ScenarioRule inform : scenario.get_rules_by_group(EScenarioGroup.INFORM)){
                                        //определяем, нужно ли выполнять уведомления
                                        if (inform instanceof ScriptInform) {
                                            //собираем объект измерений для возможной обработки
                                            Map<Long, SCMeasures> _measures = new HashMap<>();
                                            // ScriptInform runs whether needExecute is true or
                                            // false and gets every device of the current snapshot,
                                            // each measure paired with its previous value.
                                            if (null!=scenario.get_dms())
                                            for (DeviceMeasures dms : scenario.get_dms().values()){
                                                Map<EMeasureType, Map<Integer, SCMeasures.Measure>>
                                                    measures_by_type = new HashMap<>();
                                                    for (Integer measure_type_id : dms.get_measures().keySet()){
                                                        // The low 24 bits of the key select the measure type
                                                        // and the high bits become the inner key. Example:
                                                        // key 0x03000005 gives EMeasureType.fromInt(5) under
                                                        // key 3. Keys whose type is unknown are dropped.
                                                        EMeasureType ems = EMeasureType
                                                                .fromInt(measure_type_id&0xffffff);
                                                        if (null!=ems){
                                                            Map<Integer,SCMeasures.Measure> channel_measures = measures_by_type.get(ems);
                                                            if (null==channel_measures){
                                                                channel_measures=new HashMap<>();
                                                                measures_by_type.put(ems, channel_measures);
                                                                }
                                                            // Previous values come from get_old_dms(); a device
                                                            // missing there, or no old map at all, gives null as
                                                            // the previous value.
                                                            HashMap<Long, DeviceMeasures> _old_dms = scenario.get_old_dms();
                                                            DeviceMeasures old_dms=(null==_old_dms)?null
                                                                :_old_dms.get(dms.get_id());
                                                            channel_measures.put(measure_type_id>>24, 
                                                                    new SCMeasures.Measure(
                                                                        (null==old_dms)?null
                                                                            :old_dms.get_measures()
                                                                                .get(measure_type_id),
                                                                        dms.get_measures().get(measure_type_id)));
                                                            }
                                                        }
                                                    // Each device is keyed by id and carries its
                                                    // snapshot timestamp.
                                                    _measures.put(dms.get_id(),
                                                            new SCMeasures(dms.get_id(),dms.get_timestamp(),measures_by_type));
                                                }
                                            // Accumulated with |=, so one inform returning true is
                                            // enough to force the communicator after the group.
                                            need_inform|=((ScriptInform)inform).exec(
                                                    location, scenario, execTimestamp, _measures, needExecute);
                                        }else{
                                            // Other informs call inform on execution and
                                            // inform_stop on refusal; only inform can set
                                            // need_inform.
                                            if (needExecute)
                                                need_inform |=((SRInform)inform)
                                                    .inform(location, scenario, execTimestamp, mris_by_mid);
                                            else
                                                ((SRInform)inform).inform_stop(scenario);
                                        }
                                    }
                                    //проверяем управляющие воздействия
                                    if (needExecute)
                                        for (ScenarioRule control : scenario.get_rules_by_group(EScenarioGroup.CONTROL)){
                                            // Starts the log line with the scenario name; each
                                            // control appends its own description.
                                            StringBuilder sb = new StringBuilder();
                                            sb.append("Scenario '");
                                            sb.append(scenario.get_name());
                                            sb.append("'");
                                            // Stop control acts on scenarios of the same group and
                                            // is always logged.
                                            if (control instanceof ScenariosStopControl){
                                            sb.append(" stop scenarios: ");
                                            ((ScenariosStopControl)control)
                                                    .order(root_inst, scenario_group.get_scenarios(),sb);
                                            sb.append(".");
                                            root_inst.log(sb.toString());
                                            } else
                                                if (control instanceof ScenariosExecControl) {
                                            sb.append(" exec scenarios: ");
                                            // Scenarios returned by the exec control are queued
                                            // for a forced run, which happens when each is next
                                            // reached: later in this same pass or in the next one.
                                            for_execute.addAll(((ScenariosExecControl)control).
                                                    order(root_inst,scenario_group.get_scenarios(),sb));
                                            sb.append(".");
                                            root_inst.log(sb.toString());
                                            } else
                                                if (control instanceof DevicesControl) {
                                            sb.append(" exec commands: ");
                                            // Device and generic controls are logged only when
                                            // order returns true.
                                            if (((DevicesControl)control).order(root_inst,calendar,sb)){
                                            sb.append(".");
                                            root_inst.log(sb.toString()); }                                      
                                            }else{
                                            sb.append(" exec ");
                                            if (((SRControl)control).order(root_inst, calendar,sb)){
                                            sb.append(".");
                                            root_inst.log(sb.toString()); }
                                            }
                            }
                                }
                            }catch(Exception ex){
                                // Logged at error level; the group's state transitions below still
                                // happen.
                                root_inst.log(ELogType.ERR,ex);
                            }
                            }
                        // After all scenarios of the group were seen with the request state,
                        // START_REQUEST settles to STARTED and STOP_REQUEST to STOPPED, so group
                        // reasons fire once per request.
                        if(EScenarioGroupState.START_REQUEST==scenario_group.get_state())
                            scenario_group.set_state(EScenarioGroupState.STARTED);
                        if(EScenarioGroupState.STOP_REQUEST==scenario_group.get_state())
                            scenario_group.set_state(EScenarioGroupState.STOPPED);
                        }
                        }
                        // Checked after each group rather than once per pass.
                        if (need_inform)
                            root_inst.getCommunicator().force();
                    }
                    }
            } catch (Exception ex) {
                // Catches failures outside the per-scenario block, such as config access, so the
                // thread keeps looping.
                root_inst.log(ELogType.ERR,ex);
                }
        }
    }
    
    
    /**
     * Stores each command under its device id and channel number, replacing any earlier one with
     * the same pair, so within one list the last command for a pair wins; then wakes the loop.
     */
    public void add_commands(LinkedList<Command> l_commands) {
        synchronized (commands) {
            for (Command command : l_commands){
                Map<Integer, Command> tmp = commands.get(command.get_device_id());
                if (null==tmp){
                    tmp=new HashMap<>();
                    commands.put(command.get_device_id(), tmp);
                    }
                tmp.put(command.get_channel_num(), command);
            }
            force();
            }
        }
    
    
    /**
     * Single-command form of add_commands with the same replace-by-device-and-channel rule.
     */
    public void add_command(Command l_command) {
        synchronized (commands) {
                Map<Integer, Command> tmp = commands.get(l_command.get_device_id());
                if (null==tmp){
                    tmp=new HashMap<>();
                    commands.put(l_command.get_device_id(), tmp);
                    }
                tmp.put(l_command.get_channel_num(), l_command);
            force();
            }
        }
    /**
     * Queues a forced run; the set ignores a scenario already queued, and the run happens when the
     * dispatcher next reaches the scenario in an active group.
     */
    public void execute(Scenario l_scenario){
        for_execute.add(l_scenario);
    force();    
    }
    
    /**
     * Добавляем заявку на остановку и запуск групп сценариев
     * @param l_start_group
     * @param l_stop_group
     */
    public void add_groups(ScenarioGroup l_start_group, ScenarioGroup l_stop_group){
        // Either argument may be null to request only the other; both sets are guarded by
        // start_groups, the lock run() holds while draining them.
        synchronized(start_groups) {
            if (null!=l_stop_group)
                stop_groups.add(l_stop_group);
            if (null!=l_start_group)
                start_groups.add(l_start_group);
        // Wakes the loop so the request is applied without waiting for PERIOD.
        force();
        }
        
    }
    
    
    
    public void force(){
        // notify requires holding mutex; if run() is not waiting at that moment, the next pass
        // starts after the current timeout.
        synchronized(mutex){
            mutex.notify();
        }
    }
    
    public void shutdown(){
        // Only clears the flag; the loop ends after its current wait and pass, within PERIOD plus
        // the pass time, and force() ends the wait sooner.
        enabled=false;
    }

}
