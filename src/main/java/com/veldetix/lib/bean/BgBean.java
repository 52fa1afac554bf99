package com.veldetix.lib.bean;

import java.io.Serializable;

/**
 * A Live2D background, as the page sends it (setActionBgData), with its cached file and whether
 * it is the selected one. unlock_type -1 means unlocked; pirce_num is '|'-separated, its third
 * field the price.
 */
public class BgBean implements Serializable {
    private int id;
    private String static_Image;
    private int unlock_type;
    private String pirce_num;

    private String path;
    private boolean selected;

    public int getId() {
        return id;
    }

    public String getStatic_Image() {
        return static_Image;
    }

    public int getUnlock_type() {
        return unlock_type;
    }

    public void setUnlock_type(int unlock_type) {
        this.unlock_type = unlock_type;
    }

    public String getPirce_num() {
        return pirce_num;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
