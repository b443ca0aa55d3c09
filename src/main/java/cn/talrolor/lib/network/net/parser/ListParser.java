/*
 * Declares a parser from a possibly null response string to a possibly null list of T.
 */
package cn.talrolor.lib.network.net.parser;

import android.support.annotation.Nullable;

import java.util.List;

/**
 * 从响应中解析出类型是T的列表
 */
public interface ListParser<T> {
    @Nullable
    List<T> parse(@Nullable String response);
}
