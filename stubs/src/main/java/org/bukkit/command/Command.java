// Stand-in for the Paper API, written from the plug-in's calls; not the real server API.
package org.bukkit.command;

public abstract class Command {
    private final String name;

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
