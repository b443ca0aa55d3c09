package com.github.pelvivex;

import org.ahocorasick.trie.Trie;

import java.util.List;

final class SegmenterFactory {

    private SegmenterFactory() {
    }

    /**
     * A matcher for the words of all the dictionaries, or null when they hold none.
     */
    static Trie buildMatcher(List<PinyinDict> dictionaries) {
        Trie.TrieBuilder builder = Trie.builder();
        boolean empty = true;
        if (dictionaries != null) {
            for (PinyinDict dict : dictionaries) {
                if (dict != null && dict.words() != null) {
                    for (String word : dict.words()) {
                        builder.addKeyword(word);
                        empty = false;
                    }
                }
            }
        }
        return empty ? null : builder.build();
    }
}
