/*
 * Plain holder of a model path, background path, catalog, unlock array and destroy flag, whose
 * toString prints the array's contents through Arrays.toString.
 */
package com.veldetix.lib.bean;

import java.util.Arrays;

public class Moc3Bean {
    public String path;
    public String bgPath;
    public String catalog;
    public int[] unlock;
    public boolean isDestroy;


    @Override
    public String toString() {
        return "Moc3Bean{" +
                "path='" + path + '\'' +
                ", bgPath='" + bgPath + '\'' +
                ", catalog='" + catalog + '\'' +
                ", unlock=" + Arrays.toString(unlock) +
                ", isDestroy=" + isDestroy +
                '}';
    }
}
