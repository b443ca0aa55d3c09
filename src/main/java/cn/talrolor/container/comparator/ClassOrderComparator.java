/*
 * Orders Class objects by the order value of their Priority annotation, smallest first.
 * Unannotated classes take PriorityConstants.DEFAULT_ORDER.
 */
package cn.talrolor.container.comparator;

import cn.talrolor.container.annotation.Priority;
import cn.talrolor.container.constant.PriorityConstants;

import java.util.Comparator;

/**
 * 针对类名进行优先级排序.
 *
 */
public class ClassOrderComparator implements Comparator {

  @Override
  public int compare(Object o1, Object o2) {
    // Raw Comparator: both arguments must be Class instances, or the cast throws
    // ClassCastException.
    return compareClasses((Class<?>) o1, (Class<?>) o2);
  }

  public int compareClasses(Class<?> c1, Class<?> c2) {
    Priority first = c1.getAnnotation(Priority.class);
    Priority last = c2.getAnnotation(Priority.class);
    int firstOrder = first != null ? first.order() : PriorityConstants.DEFAULT_ORDER;
    int lastOrder = last != null ? last.order() : PriorityConstants.DEFAULT_ORDER;
    // Explicit comparisons instead of subtraction keep extreme orders from overflowing; for
    // example, 1 against DEFAULT_ORDER gives -1.
    return (firstOrder > lastOrder) ? 1 : ((firstOrder < lastOrder) ? -1 : 0);
  }
}
