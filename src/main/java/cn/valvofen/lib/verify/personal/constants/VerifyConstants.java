/*
 * Holds two shared constants: a scale factor and a configuration file name.
 */
package cn.valvofen.lib.verify.personal.constants;

public class VerifyConstants {

    final public static float scale = 2f;

    final public static String configName = "common.config";


}
