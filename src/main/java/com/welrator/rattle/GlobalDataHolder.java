/*
 * Holds process-wide values in static fields, plus one lazily created instance that keeps a
 * Context, an exiting flag and a screen layout value. GetInstance creates that instance on the
 * first call only, so a Context passed on later calls is ignored until cleanGlobadDataHolder drops
 * the instance. cleanGlobadDataHolder also resets the promo content and the promo-on-exit flag,
 * but it leaves runningStandAlone and deviceAPILevel as they are. The promo and stand-alone values
 * are static, so they are shared whether or not an instance exists.
 */
package com.welrator.rattle;

import android.content.Context;
import android.os.Build;

public class GlobalDataHolder {
    /**
     * Read once, when the class is initialised, from the platform SDK level.
     */
    protected static int deviceAPILevel = Build.VERSION.SDK_INT;
    private static GlobalDataHolder INSTANCE = null;
    private Context context;
    /**
     * Starts true for each new instance; only setIsExiting changes it.
     */
    private boolean isExiting = true;
    private static String promoContent;
    private static boolean displayPromoOnExit;
    private int screenLayout;
    private static boolean runningStandAlone=false;

    public GlobalDataHolder(Context pContext) {
        context = pContext;
    }

    /**
     * The first call stores pContext; after that the same object is returned until
     * cleanGlobadDataHolder sets INSTANCE back to null.
     */
    public static GlobalDataHolder GetInstance(Context pContext) {
        if (INSTANCE == null) {
            INSTANCE = new GlobalDataHolder(pContext);
        }
        return INSTANCE;
    }

    public static void cleanGlobadDataHolder(){
        INSTANCE = null;
        promoContent = null;
        displayPromoOnExit = false;
    }

    protected static void setDisplayPromoOnExit(boolean pDisplayPromoOnExit) {
        displayPromoOnExit = pDisplayPromoOnExit;
    }

    protected static boolean displayPromoOnExit() {
        return displayPromoOnExit;
    }

    protected static void setPromoContent(String pPromoContent) {
        promoContent = pPromoContent;
    }

    protected static String getPromoContent() {
        return promoContent;
    }

    protected void setIsExiting(boolean pExit) {
        this.isExiting = pExit;
    }

    protected void setDeviceScreenLayout(int pLayout) {
        screenLayout = pLayout;
    }

    protected int getDeviceScreenLayout() {
        return screenLayout;
    }

    public static boolean isRunningStandAlone() {
        return runningStandAlone;
    }

    public static void setRunningStandAlone(boolean runningStandAlone) {
        GlobalDataHolder.runningStandAlone = runningStandAlone;
    }
}
