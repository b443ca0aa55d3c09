// Stand-in for WMRouter's @RouterService (WMRouter is not served): marks an implementation of the
// given interfaces; RouterServiceProcessor writes it into the registry that Router reads.
package com.sankuai.waimai.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface RouterService {
    Class[] interfaces();

    String[] key() default {};
}
