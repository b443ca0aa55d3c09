/*
 * Supplies the PayAdapter used for payments; each implementation decides which adapter
 * createAdapter returns.
 */
package cn.valvofen.lib.pay.api;

public interface PayAdapterProvider {
    PayAdapter createAdapter();
}
