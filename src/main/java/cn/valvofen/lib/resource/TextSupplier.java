/*
 * Interface with one method that returns a piece of text on demand.
 */
package cn.valvofen.lib.resource;

/**
 * 文本内容的提供者
 */
public interface TextSupplier {

    String getText();

}
