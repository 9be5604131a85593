package ru.p5277.controller.base.enums;

// State of a scenario group in the dispatcher
public enum EScenarioGroupState
{
    NEW,
    START_REQUEST,
    STARTED,
    STOP_REQUEST,
    STOPPED
}
