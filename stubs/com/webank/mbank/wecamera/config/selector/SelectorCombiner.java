package com.webank.mbank.wecamera.config.selector;

import com.webank.mbank.wecamera.hardware.v1.CameraDevice;

import java.util.List;

/**
 * Stand-in for WeBank's camera library (WeCamera): the first selector's choice, else the second's.
 */
public class SelectorCombiner {

    public static <T> FeatureSelector<T> combine(final FeatureSelector<T> first, final FeatureSelector<T> second) {
        return new FeatureSelector<T>() {
            @Override
            public T select(List<T> supported, CameraDevice device) {
                T value = first.select(supported, device);
                return value != null ? value : second.select(supported, device);
            }
        };
    }
}
