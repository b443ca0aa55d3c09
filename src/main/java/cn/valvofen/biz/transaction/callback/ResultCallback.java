/*
 * Contract pairing an active-state query with a failure callback that carries an int code and
 * message.
 */
package cn.valvofen.biz.transaction.callback;

public interface ResultCallback {

    boolean isActive();

    void onFailed(int error, String message);
}
