package ru.p5277.controller.base.data;

import java.util.HashMap;

// Receives a device's measures in BY_CLIENT mode
public interface InformEventHandler
{
    void measures_event(long l_device_id, HashMap<Integer, Object> l_measures);
}
