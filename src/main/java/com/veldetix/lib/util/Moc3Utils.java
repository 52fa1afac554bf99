/*
 * Static model settings; MyRenderer reads path, catalog and bgPath as its fallback.
 */
package com.veldetix.lib.util;

public class Moc3Utils {

    public static String path;
    public static String catalog;
    public static String bgPath;
    public static int[] unlock;
}
