package com.github.pelvivex;

import org.ahocorasick.trie.Emit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Forward longest match: from the left, the longest word at each place, skipping the words that
 * overlap one already taken.
 */
final class DefaultSegmenter implements Segmenter {

    @Override
    @SuppressWarnings("unchecked")
    public List<Emit> segment(Collection<Emit> matches) {
        List<Emit> sorted = new ArrayList<>(matches);
        Collections.sort(sorted, PinyinFormatter.comparator);
        List<Emit> result = new ArrayList<>();
        int end = -1;
        for (Emit emit : sorted) {
            if (emit.getStart() > end) {
                result.add(emit);
                end = emit.getEnd();
            }
        }
        return result;
    }
}
