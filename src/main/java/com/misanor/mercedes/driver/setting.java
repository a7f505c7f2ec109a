package com.misanor.mercedes.driver;

/**
 * One on/off option of m_settings: its name and whether it is selected.
 */
public class setting {
    private String name;
    private boolean selected;

    public setting(String name, boolean selected) {
        this.name = name;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
