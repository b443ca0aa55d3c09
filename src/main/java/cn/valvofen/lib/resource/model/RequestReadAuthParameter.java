/*
 * An immutable request body carrying only the name of the private file whose read address is
 * wanted.
 */
package cn.valvofen.lib.resource.model;

/**
 * 请求私有文件读取地址的参数
 */
public class RequestReadAuthParameter {

    private final String name;

    public RequestReadAuthParameter(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
