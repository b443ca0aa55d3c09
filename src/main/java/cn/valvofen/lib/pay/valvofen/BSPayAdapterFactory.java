/*
 * Implements PayAdapterProvider; each createAdapter call returns a new BSPayAdapter, with nothing
 * cached or shared.
 */
package cn.valvofen.lib.pay.valvofen;

import cn.valvofen.lib.pay.api.PayAdapter;
import cn.valvofen.lib.pay.api.PayAdapterProvider;

/**
 * 创建BSPayAdapter的工厂
 */
public class BSPayAdapterFactory implements PayAdapterProvider {

    @Override
    public PayAdapter createAdapter() {
        return new BSPayAdapter();
    }
}
