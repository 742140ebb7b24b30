/*
 * Pairs a name with a boolean flag: of builds it with the flag false and ofFlagged sets it true;
 * the name is stored as given.
 */
package com.valrorio.appviewer.events;

public class NamedFlagEvent extends AppEvent {
    private String name;
    private boolean flag;

    private NamedFlagEvent(String name, boolean flag) {
        this.name = name;
        this.flag = flag;
    }

    public static NamedFlagEvent of(String name) {
        return new NamedFlagEvent(name, false);
    }

    public static NamedFlagEvent ofFlagged(String name) {
        return new NamedFlagEvent(name, true);
    }

    public String getName() {
        return name;
    }

    public boolean isFlag() {
        return flag;
    }
}
