package ru.p5277.controller.base.data;

// Counts the attempts at sending something
public class RepeateCounter
{
    private int repeates = 0;

    public synchronized int repeate()
    {
        return ++repeates;
    }

    public synchronized int get_repeates()
    {
        return repeates;
    }
}
