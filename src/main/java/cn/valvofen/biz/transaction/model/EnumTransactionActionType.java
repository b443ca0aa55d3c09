/*
 * Enumerates the kind of the last transaction operation, with UNKNOWN as the neutral choice.
 */
package cn.valvofen.biz.transaction.model;

/**
 * 最近一次发起的交易操作
 */
public enum EnumTransactionActionType {
    UNKNOWN, SIGNATURE, DECRYPT
}
