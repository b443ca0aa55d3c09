package me.jessyan.autosize.unit;

/**
 * Stand-in for AndroidAutoSize's UnitsManager (see AutoSizeConfig): takes the app's sp setting.
 */
public class UnitsManager {

    public UnitsManager setSupportSP(boolean supportSP) {
        return this;
    }
}
