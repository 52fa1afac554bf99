/*
 * Holds one model entry with its suit, unlock state, love cost and motions, and turns its
 * '#'-joined action and png strings into arrays. init splits action into integer ids and png into
 * file names ending in .png. setActionUnlock copies each motion's unlock way into a parallel
 * array, so motionList must be set before it is called. The class is Serializable and no field is
 * transient, so the motion list travels with it.
 */
package com.veldetix.lib.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;

public class Live2dBean implements Serializable {

    private int id;
    private int suit_id;
    private String suit_name;
    private String action;

    private String catalog;
    private String png;
    private boolean isUnLock; // 是否解锁人物 还是 衣服
    private int loveNum; // 解锁需要的爱心数
    private boolean isLove;
    private boolean isSelect;
    private String pngPath;
    /**
     * One entry per motion, filled by setActionUnlock in motionList order.
     */
    private int[] actionUnlock;
    /**
     * Parsed from action by init; left as it was when action is null or empty.
     */
    private int[] actionIds;
    /**
     * Built by init from png, with '.png' appended to each entry.
     */
    private String[] mPngArray;
    private ArrayList<MotionBean> motionList;


    private String modelJsonPath;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setSuit_id(int suit_id) {
        this.suit_id = suit_id;
    }

    public int getSuit_id() {
        return suit_id;
    }

    public void setSuit_name(String suit_name) {
        this.suit_name = suit_name;
    }

    public String getSuit_name() {
        return suit_name;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setPng(String png) {
        this.png = png;
    }

    public String getPng() {
        return png;
    }

    public boolean isUnLock() {
        return isUnLock;
    }

    public void setUnLock(boolean unLock) {
        isUnLock = unLock;
    }

    public String[] getPngArray() {
        return mPngArray;
    }

    public void setPngArray(String[] pngArray) {
        mPngArray = pngArray;
    }

    public int[] getActionIds() {
        return actionIds;
    }

    public void setActionIds(int[] actionIds) {
        this.actionIds = actionIds;
    }

    /**
     * Call after action and png are set. A null or empty string leaves the matching array
     * untouched. Example: action "3#5#7" gives {3, 5, 7}, and png "a#b" gives {"a.png", "b.png"}.
     */
    public void init() {
        if (!TextUtils.isEmpty(action)) {
            // split drops trailing empty pieces, so "3#5#" yields two ids. An empty middle piece,
            // as in "3##5", or any non-digit piece makes parseInt throw NumberFormatException.
            String[] strings = action.split("#");
            actionIds = new int[strings.length];
            for (int i = 0; i < strings.length; i++) {
                actionIds[i] = Integer.parseInt(strings[i]);
            }
        }
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(png)) {
            mPngArray = png.split("#");
            for (int i = 0; i < mPngArray.length; i++) {
                builder.append(mPngArray[i]).append(".png");
                // Each name overwrites its own slot, so mPngArray ends up holding only suffixed
                // names.
                mPngArray[i] = builder.toString();
                // Clearing the builder keeps each entry to one name and suffix, without text from
                // earlier names.
                builder.setLength(0);
            }
        }
    }

    public void setModelJsonPath(String modelJsonPath) {
        this.modelJsonPath = modelJsonPath;
    }

    public String getModelJsonPath() {
        return modelJsonPath;
    }

    public ArrayList<MotionBean> getMotionList() {
        return motionList;
    }

    public void setMotionList(ArrayList<MotionBean> motionList) {
        this.motionList = motionList;
    }

    public String getPngPath() {
        return pngPath;
    }

    public void setPngPath(String pngPath) {
        this.pngPath = pngPath;
    }

    public boolean isLove() {
        return isLove;
    }

    public void setLove(boolean love) {
        isLove = love;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public int getLoveNum() {
        return loveNum;
    }

    public void setLoveNum(int loveNum) {
        this.loveNum = loveNum;
    }

    public int[] getActionUnlock() {
        return actionUnlock;
    }

    /**
     * The array is sized from motionList only on the first call, so later calls need a list no
     * longer than that first one, and motionList must be non-null. Example: motions with unlock
     * ways -1, 1, 2 give {-1, 1, 2}.
     */
    public void setActionUnlock() {
        if (actionUnlock == null) {
            actionUnlock = new int[motionList.size()];
        }
        for (int i = 0; i < motionList.size(); i++) {
            MotionBean bean = motionList.get(i);
            actionUnlock[i] = bean.getUnlock_way();
        }
    }
}
