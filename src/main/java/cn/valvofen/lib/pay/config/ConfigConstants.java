/*
 * Shared configuration constants: the config file name and a default scale value.
 */
package cn.valvofen.lib.pay.config;

public class ConfigConstants {
    public static final String CONFIG_NAME = "common.config";
    public static final float DEFAULT_SCALE = 2;
}
