/*
 * Helpers for lists and collections that treat null like an empty collection.
 */
package cn.talrolor.lib.util.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Splits the list into consecutive pages of at most size items.
     */
    public static <T> List<List<T>> split(List<T> list, int size) {
        List<List<T>> pages = new ArrayList<>();
        // For example 5 items with size 2 give [a,b], [c,d], [e]; a null or empty list gives no
        // pages. Each page is a copy, so changing it leaves the source list alone.
        for (int i = 0; list != null && i < list.size(); i += size) {
            pages.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return pages;
    }
}
