/*
 * Declares an empty public class with no fields or methods.
 */
package cn.talrolor.lib.util.utils;

public class PlaceholderHolder {}
