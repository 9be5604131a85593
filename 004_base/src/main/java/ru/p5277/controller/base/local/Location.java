/*
 * Models a location of the project. It parses the name, disabled flag, poll period, places and
 * devices from a wObject, serializes them for clients, and drives periodic device polling. The
 * project's timer calls inquiry_tick with the current time; the location decides whether this tick
 * is a full inquiry and passes that choice to each device. equals compares a new parse against the
 * running location, so an unchanged location can be kept and take only the new name.
 */
package ru.p5277.controller.base.local;

import calnera.enums.EInterrogatePeriod;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

// A location of the project: its places and devices, polled at its period
public class Location extends ProjectItem<Location>
{
    private String name;
    private boolean disabled;
    /**
     * Defaults to one minute; BY_LOCATION or an unknown id in the input keeps this default,
     * because a location cannot defer to itself.
     */
    private EInterrogatePeriod period = EInterrogatePeriod.PER_MINUTE;
    private final ProjectItemsContainer<Place> places;
    private final ProjectItemsContainer<Device> devices;
    /**
     * Time of the last full inquiry, in the units of the l_now passed to inquiry_tick; starting at
     * 0, the first tick is full once l_now reaches the period.
     */
    private long last_inquiry = 0;

    public Location(c5277_instance l_root_inst, Project l_project, wObject l_wobj, HashMap<String, Device> l_pnps) throws Exception
    {
        super(l_root_inst, l_project, l_wobj);

        name = l_wobj.get(wDict.NAME).getString();
        // DISABLED counts only when present and exactly TRUE; a null boolean leaves the location
        // enabled.
        disabled = l_wobj.contains(wDict.DISABLED) && Boolean.TRUE.equals(l_wobj.get(wDict.DISABLED).getBoolean());
        if(l_wobj.contains(wDict.INTERROGATE_PERIOD_ID))
        {
            EInterrogatePeriod tmp = EInterrogatePeriod.fromInt(l_wobj.get(wDict.INTERROGATE_PERIOD_ID).getInteger());
            if((null != tmp) && (EInterrogatePeriod.BY_LOCATION != tmp))
                period = tmp;
        }
        places = new ProjectItemsContainer<>(l_root_inst);
        if(l_wobj.contains(wDict.PLACES))
        {
            for(wObject w_item : l_wobj.get(wDict.PLACES).getItems())
            {
                Place place = new Place(l_root_inst, l_project, w_item);
                places.put(place.getId(), place);
            }
        }
        // Devices get this location as their parent and share l_pnps with the other locations
        // being parsed.
        if(l_wobj.contains(wDict.DEVICES))
            devices = Device.parse(l_root_inst, l_wobj, l_project, this, l_pnps);
        else
            devices = new ProjectItemsContainer<>(l_root_inst);
    }

    public static ProjectItemsContainer<Location> parse(c5277_instance l_root_inst, wObject l_wobj, Project l_project, HashMap<String, Device> l_pnps) throws Exception
    {
        ProjectItemsContainer<Location> result = new ProjectItemsContainer<>(l_root_inst);
        if(l_wobj.contains(wDict.LOCATIONS))
        {
            for(wObject w_item : l_wobj.get(wDict.LOCATIONS).getItems())
            {
                Location item = new Location(l_root_inst, l_project, w_item, l_pnps);
                result.put(item.getId(), item);
            }
        }
        return result;
    }

    // Header for the location lists of the local clients
    @Override
    public wObject get_wobjs() throws Exception
    {
        return get_wobj(false);
    }

    public wObject get_wobj(boolean l_full) throws Exception
    {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wString(wDict.NAME, name));
        result.add(new wNumber(wDict.DISABLED, disabled));
        result.add(new wNumber(wDict.INTERROGATE_PERIOD_ID, period.get_id()));
        wArray w_places = new wArray(wDict.PLACES);
        for(Place place : places.values())
            w_places.add(place.get_wobjs());
        result.add(w_places);
        // Only the full form carries devices; get_wobjs sends the header with places alone.
        if(l_full)
        {
            wArray w_devices = new wArray(wDict.DEVICES);
            for(Device device : devices.values())
                w_devices.add(device.get_wobjs());
            result.add(w_devices);
        }
        return result;
    }

    // Current data of the enabled devices
    public wObject get_data_wobjs() throws Exception
    {
        // Disabled devices are left out of the array.
        wArray result = new wArray(wDict.DEVICES);
        for(Device device : devices.values())
        {
            if(device.get_enabled())
                result.add(device.get_data_wobj());
        }
        return result;
    }

    @Override
    public boolean equals(ProjectItem l_old) throws Exception
    {
        if(!(l_old instanceof Location))
            return false;

        Location old = (Location)l_old;
        // The name is not compared; on a match the old location takes the new name, so a rename
        // alone does not make them unequal.
        boolean equal = (disabled == old.is_disabled()) && (period == old.period) && places.equals(old.get_places()) && devices.equals(old.get_devices());
        if(equal)
            old.name = name;
        return equal;
    }

    // Called by the project's timer: full inquiry at the location's period, in between only the devices not answering
    void inquiry_tick(long l_now)
    {
        if(disabled)
            return;

        // Example: with a period value of 60000 and last_inquiry 100000, l_now 150000 gives a gap
        // of 50000, so full is false; at 160000 full is true and last_inquiry becomes 160000.
        boolean full = (l_now - last_inquiry) >= period.get_period();
        if(full)
            last_inquiry = l_now;
        for(Device device : devices.values())
            device.inquiry_request(!full || (EInterrogatePeriod.BY_LOCATION != device.getInterrogatePeriod()));
    }

    public ProjectItemsContainer<Device> get_devices()
    {
        return devices;
    }

    public ProjectItemsContainer<Place> get_places()
    {
        return places;
    }

    public Project get_project()
    {
        return project;
    }

    public String get_name()
    {
        return name;
    }

    public boolean is_disabled()
    {
        return disabled;
    }
}
