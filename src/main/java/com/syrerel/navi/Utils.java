/*
 * Holds constants for the navigation screen: boolean on and off values, and string keys for theme,
 * day/night mode, screen-on, camera and traffic announcements, and recalculation on congestion or
 * route deviation.
 */
package com.syrerel.navi;

public class Utils {

    /** 导航界面日夜模式切换变量    */
    public static final boolean NIGHT_MODE = true;
    public static final boolean DAY_MODE = false;

    /** 导航key的开关  */
    public static final boolean OPEN_MODE = true;
    public static final boolean CLOSE_MODE = false;

    /**
     * These share the true and false values of the pairs above, so any of the pairs can be used in
     * their place.
     */
    public static final boolean YES_MODE = true;
    public static final boolean NO_MODE = false;

    public static final String THEME = "theme";
    public static final String DAY_NIGHT_MODE = "daynightmode";
    /**
     * 导航界面常亮
     */
    public static final String SCREEN = "screenon";
    /** 导航界面摄像头播报    */
    public static final String CAMERA = "camerabroadcast";
    /** 导航界面路况播报    */
    public static final String TRAFFIC = "trafficbroadcast";
    /** 导航界面拥堵重算    */
    public static final String JAM = "jamrecalculation";
    /** 导航界面偏离重算    */
    public static final String DEVIATION = "deviationrecalculation";
    
    
}
