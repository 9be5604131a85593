package ru.p5277.controller.base.data;

// Base of what is sent to the server again until it is informed (Datashot, Order); its callers use no member of it
public class RepeateCounter
{
}
