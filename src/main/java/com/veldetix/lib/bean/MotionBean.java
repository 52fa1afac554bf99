/*
 * Serializable description of one motion: its id, name, picture, action and unlock way, plus the
 * price text shown for locked ones.
 */
package com.veldetix.lib.bean;

import java.io.Serializable;

public class MotionBean implements Serializable {
    /**
     * EditDialogFragment plays the motion at index (id - 1) modulo the motion count, so ids are
     * taken as starting at 1.
     */
    private int id;
    private String name;

    private int unlock_way; //-1 免费， 1 邀请， 2代币解锁
    /**
     * EditDialogFragment splits this on '|' and shows the third field, so the text needs at least
     * three fields.
     */
    private String unlock_price; // 邀请，代币处显示

    private String pic;
    private String action;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setUnlock_way(int unlock_way) {
        this.unlock_way = unlock_way;
    }

    public int getUnlock_way() {
        return unlock_way;
    }

    public void setUnlock_price(String unlock_price) {
        this.unlock_price = unlock_price;
    }

    public String getUnlock_price() {
        return unlock_price;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPic() {
        return pic;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }
}
