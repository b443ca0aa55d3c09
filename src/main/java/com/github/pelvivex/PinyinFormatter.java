/*
 * Builds the pinyin string for a text, joining pieces with a separator. Without a matcher or
 * segmenter each character is converted alone; otherwise the matcher finds dictionary words, the
 * segmenter picks tokens, and the tokens, sorted by start and then by length, are written with
 * their dictionary pinyin while the characters between them fall back to single-character
 * conversion.
 */
package com.github.pelvivex;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class PinyinFormatter {

    /**
     * Holds no state, so one instance is shared by every call.
     */
    static final TokenComparator comparator = new TokenComparator();

    private PinyinFormatter() {
        // Do nothing
    }

    static String format(String text, org.ahocorasick.trie.Trie tokenizer, List<PinyinDict> dictList, String seprator, Segmenter segmenter) {
        // Null or empty input is returned as given, with no separator.
        if (text == null || text.length() == 0) {
            return text;
        }
        if (tokenizer == null || segmenter == null) {
            // Replace all Chinese characters using its own pinyin
            StringBuffer result = new StringBuffer();
            // A separator goes between each pair of characters: a two-character text gives the
            // first conversion, the separator, then the second.
            for (int i = 0; i < text.length(); i++) {
                result.append(Pinyin.toPinyin(text.charAt(i)));
                if (i != text.length() - 1) {
                    result.append(seprator);
                }
            }
            return result.toString();
        } else {
            // Use segmenter & dict words to generate result
            List<org.ahocorasick.trie.Emit> tokens = segmenter.segment(tokenizer.parseText(text));

            // Sort tokens
            Collections.sort(tokens, comparator);

            // Append the pinyin of each token or single character
            StringBuffer result = new StringBuffer();
            int offset = 0;
            // Walks offset through the text; token index i moves on only when its token starts
            // exactly at the current offset. Example with a length-4 text and one token at start 1
            // of size 2: char 0, separator, the word's syllables joined by the separator,
            // separator, char 3, and no trailing separator.
            for (int i = 0; offset < text.length(); ) {
                if (i < tokens.size() && offset == tokens.get(i).getStart()) {
                    String[] pinyinArray = findWordPinyin(tokens.get(i).getKeyword(), dictList);
                    for (int j = 0; j < pinyinArray.length; j++) {
                        // Dictionary syllables are upper-cased before they are appended.
                        String py = pinyinArray[j].toUpperCase();
                        result.append(py);
                        if (j != pinyinArray.length - 1) {
                            result.append(seprator);
                        }
                    }
                    offset += tokens.get(i).size();
                    i++;
                } else {
                    result.append(Pinyin.toPinyin(text.charAt(offset)));
                    offset++;
                }
                // Adds a separator after every piece except the last, so word syllables and single
                // characters are spaced the same way.
                if (offset != text.length()) {
                    result.append(seprator);
                }
            }
            return result.toString();
        }
    }

    /**
     * Searches the dictionaries in list order and returns the pinyin from the first one whose word
     * set holds the word; if none does it throws IllegalArgumentException, which propagates out of
     * format.
     */
    static String[] findWordPinyin(String word, List<PinyinDict> dictList) {
        if (dictList != null) {
            for (PinyinDict dict : dictList) {
                if (dict != null && dict.words() != null) {
                    if (dict.words().contains(word)) {
                        return dict.getPinyin(word);
                    }
                }
            }
        }
        throw new IllegalArgumentException("No pinyin dict contains word: " + word);
    }

    /**
     * Raw comparator: compare casts both arguments, so any element that is not an Emit
     * throws ClassCastException.
     */
    static final class TokenComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            return compareTokens((org.ahocorasick.trie.Emit) o1, (org.ahocorasick.trie.Emit) o2);
        }

        /**
         * Equal starts put the longer token first, otherwise the lower start comes first: tokens
         * at start 2 with sizes 3 and 1 give -1, so the size-3 token sorts ahead.
         */
        public int compareTokens(org.ahocorasick.trie.Emit token1, org.ahocorasick.trie.Emit token2) {
            if (token1.getStart() == token2.getStart()) {
                // length, descending order
                if (token1.size() < token2.size()) {
                    return 1;
                } else if (token1.size() == token2.size()) {
                    return 0;
                } else {
                    return -1;
                }
            } else {
                // beginIndex, ascending order
                if (token1.getStart() < token2.getStart()) {
                    return -1;
                } else if (token1.getStart() == token2.getStart()) {
                    return 0;
                } else {
                    return 1;
                }
            }
        }
    }
}
