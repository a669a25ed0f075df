package com.quamera.sso.agent.configuration.filter.exclude;

/**
 * Base of the exclude handlers: the rule name and the priority that ExcludeManager sorts the
 * chain by (lower first).
 */
public abstract class AbstractExcludeHandler implements ExcludeHandler
{
    private String name;
    /**
     * Stays 0 until setPriority is called, so unset handlers share the same rank.
     */
    private int priority;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }
}
