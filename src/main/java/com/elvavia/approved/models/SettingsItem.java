package com.elvavia.approved.models;

/**
 * One row of the settings list, identified by its title.
 */
public class SettingsItem {
    private String name;

    /**
     * name is fixed once built; there is no setter.
     */
    public SettingsItem(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
