package cn.talrolor.lib.util.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * 标记注解, 不被读取.
 */
@Target(ElementType.PARAMETER)
public @interface Required {
}
