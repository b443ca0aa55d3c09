package com.webank.base.util.random;

/**
 * 该类作为操作过程中异常记录
 */
public class RandomException extends Exception {

}
