/*
 * Plays sound files from the audio folder by starting one mplayer process per call. play builds
 * the argument list, starts the player with its output discarded and, for stoppable sounds,
 * records the process in a map keyed by scenario id. An earlier recorded sound of the same
 * scenario is destroyed first, so stop and stop_all reach only the latest stoppable process of
 * each scenario. Every map access is synchronized on the map itself.
 */
package ru.p5277.controller.base.services;

import calnera.enums.ELogType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;

public class AudioManager{
    //Ядро
    private c5277_instance root_inst;
    //Звуки будем брать только из этой папки
    private final String PATH="audio/";
    //Собственно, проигрыватель
    private final String PLAYER="mplayer";
    
    //Список запущенных процессов сценариев, которые можно остановить
    private final HashMap<Long,Process> stoppable_processes=new HashMap<>();
    
    public AudioManager(c5277_instance l_root_inst){
        root_inst=l_root_inst;
    }
    
    //Играем
    public void play(Scenario l_scenario,String l_filename,boolean l_loop,boolean l_stoppable,
            int l_volume){
        try {
            //Звук, который нельзя остановить, не может играть по кругу
            if(!l_stoppable) l_loop=false;
            // cmd is the same command joined by spaces and is used only for the log line; for
            // bell.wav at volume 50 with looping it reads mplayer audio/bell.wav -volume 50 -loop
            // 0.
            String cmd=PLAYER+" "+PATH+l_filename+" -volume "+Integer.toString(l_volume)+(l_loop?" -loop 0":"");
            //Имя файла передаём одним аргументом, чтобы пробелы в нём не превращались в параметры проигрывателя
            List<String> args=new ArrayList<>();
            args.add(PLAYER);
            args.add(PATH+l_filename);
            args.add("-volume");
            args.add(Integer.toString(l_volume));
            if(l_loop){
                args.add("-loop");
                // With -loop 0 mplayer repeats without end, so such a process runs until it is
                // destroyed.
                args.add("0");
            }
            if(root_inst.is_scenarios_logging())
                    root_inst.log("^^^Playing for scenario:"+l_scenario+", cmd:"+cmd);
            //Вывод проигрывателя отбрасываем, чтобы заполненный канал не останавливал его
            Process process =  new ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            // Closing the player's input at once means it never waits on a pipe that nothing
            // writes to.
            process.getOutputStream().close();
            if(l_stoppable){
                // The previous stoppable sound of this scenario is destroyed before the new
                // process is recorded, so each scenario id keeps at most one tracked process.
                this.stop(l_scenario);
                synchronized(this.stoppable_processes){
                    //Удалить завершившиеся процессы
                    try{
                        // The loop walks a copy of the keys so that entries can be removed from
                        // the map inside it.
                        for(Long key:new LinkedList<>(stoppable_processes.keySet())){
                            Process _process=this.stoppable_processes.get(key);
                            if((null!=_process)&!_process.isAlive()){
                                if(null!=_process) 
                                    this.stoppable_processes.remove(key);
                            }
                        }
                    }catch(Exception e){}
                    this.stoppable_processes.put(l_scenario.getId(), process);
                }
            }
            
        } catch (Exception ex) {
            // A failure to start the player is logged, not rethrown, so the caller carries on.
            this.root_inst.log(ELogType.ERR, ex);
        }
    }
    
    public void stop(Scenario l_scenario){
        synchronized(this.stoppable_processes){
            Process old_process=this.stoppable_processes.get(l_scenario.getId());
            if(null!=old_process){
                old_process.destroy();
                stoppable_processes.remove(l_scenario.getId());
                if(root_inst.is_scenarios_logging())
                    root_inst.log("^^^ Stop playing for scenario:"+l_scenario);
            }
        }
    }
    
    /**
     * Only stoppable sounds are in the map, so sounds started as non-stoppable keep playing.
     */
    public void stop_all(){
        synchronized(this.stoppable_processes){
            for(Process process:stoppable_processes.values()){
                process.destroy();
            }
            stoppable_processes.clear();
        }
    }
}
