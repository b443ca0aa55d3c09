/*
 * Orders objects by the Priority order on their runtime class, smallest first; NodeLoader uses it
 * to sort nodes.
 */
package cn.talrolor.container.comparator;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.constant.PriorityConstants;

import java.util.Comparator;

/**
 * 针对对象的类名进行优先级排序.
 */
public class ObjectOrderComparator implements Comparator<Object> {

  @Override
  public int compare(Object o1, Object o2) {
    // Priority is not marked Inherited, so an annotation on a superclass is not seen here and such
    // a node gets DEFAULT_ORDER.
    Priority first = o1.getClass().getAnnotation(Priority.class);
    Priority last = o2.getClass().getAnnotation(Priority.class);
    int firstOrder = first != null ? first.order() : PriorityConstants.DEFAULT_ORDER;
    int lastOrder = last != null ? last.order() : PriorityConstants.DEFAULT_ORDER;
    return (firstOrder > lastOrder) ? 1 : ((firstOrder < lastOrder) ? -1 : 0);
  }
}
