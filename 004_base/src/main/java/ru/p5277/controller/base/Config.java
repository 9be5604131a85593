package ru.p5277.controller.base;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

// Settings: the auth pair (serial, key), the project and the scenarios block, kept in the settings file by the subclass
public abstract class Config
{
    // Digest of the key that a local client sends as HASH at login (of the key's UTF-8 bytes)
    public static final String HASH_ALGORITHM = "SHA-256";

    protected c5277_instance root_inst;
    private Long serial;
    private String key;
    private int site_id = -1;
    private volatile Project project = null;
    private volatile ScenariosBlock scenarios_block;

    public Config(c5277_instance l_root_inst, Long l_serial, String l_key) throws Exception
    {
        root_inst = l_root_inst;
        serial = l_serial;
        key = l_key;
        scenarios_block = new ScenariosBlock(l_root_inst);
    }

    public abstract void load() throws Exception;

    // Writes the auth pair and the settings tree
    public abstract void _save(Long l_serial, String l_key, wObject l_wobj) throws Exception;

    // The settings tree: SITE_ID (optional), PROJECT, SCB
    protected void parse(wObject l_wobj) throws Exception
    {
        if(l_wobj.contains(wDict.SITE_ID) && (null != l_wobj.get(wDict.SITE_ID).getInteger()))
            site_id = l_wobj.get(wDict.SITE_ID).getInteger();
        if(l_wobj.contains(wDict.PROJECT))
            set_project(new Project(root_inst, l_wobj.get(wDict.PROJECT)));
        if(l_wobj.contains(wDict.SCB))
            scenarios_block = new ScenariosBlock(root_inst, l_wobj.get(wDict.SCB));
    }

    public synchronized void save() throws Exception
    {
        wObject result = new wObject();
        if(-1 != site_id)
            result.add(new wNumber(wDict.SITE_ID, site_id));
        if(null != project)
            result.add(project.get_wobjs(true, true));
        result.add(scenarios_block.get_wobjs());
        _save(serial, key, result);
    }

    // Drops the project and the scenarios, and saves
    public synchronized void reset() throws Exception
    {
        Project old = project;
        project = null;
        if(null != old)
            old.disable();
        if(null != root_inst.get_scenario_dispatcher())
            new ScenariosBlock(root_inst).apply(scenarios_block);
        else
            scenarios_block = new ScenariosBlock(root_inst);
        save();
    }

    // Replaces the running project (see Project.apply) and starts the new one
    public synchronized void set_project(Project l_project) throws Exception
    {
        Project old = project;
        if(null != l_project)
            l_project.apply(old);
        else if(null != old)
            old.disable();
        project = l_project;
        if(null != project)
            project.enable();
    }

    public Project getProject()
    {
        return project;
    }

    public ScenariosBlock get_scenarios_block()
    {
        return scenarios_block;
    }

    public Long get_serial()
    {
        return serial;
    }

    public String get_key()
    {
        return key;
    }

    public byte[] get_hash()
    {
        if(null == key)
            return null;
        try
        {
            return MessageDigest.getInstance(HASH_ALGORITHM).digest(key.getBytes(StandardCharsets.UTF_8));
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    public int get_site_id()
    {
        return site_id;
    }

    // Licence bytes from the server: kept with the project's controller, saved when they change
    public synchronized void set_license(byte[] l_license, long l_project_timestamp) throws Exception
    {
        if((null != project) && !Arrays.equals(project.get_controller().get_license(), l_license))
        {
            project.get_controller().set_license(l_license);
            save();
        }
    }

    // A new project (l_new_ts) replaces the one the licence came with (l_old_ts): the licence goes over unchanged
    public byte[] update_license(byte[] l_old_license, long l_old_ts, long l_new_ts)
    {
        return l_old_license;
    }
}
