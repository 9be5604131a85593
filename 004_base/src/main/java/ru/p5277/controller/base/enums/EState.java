package ru.p5277.controller.base.enums;

// State of the link to the server
public enum EState
{
    OFFLINE,
    ONLINE
}
