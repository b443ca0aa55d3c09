/*
 * Order given to any class or node lacking a Priority annotation.
 */
package cn.talrolor.container.constant;

public class PriorityConstants {
  public static final int DEFAULT_ORDER = 2147483547;
}
