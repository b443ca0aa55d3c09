package com.github.pelvivex;

import org.ahocorasick.trie.Emit;

import java.util.Collection;
import java.util.List;

/**
 * Picks, from every dictionary word found in a text (they may overlap), the ones to use.
 */
interface Segmenter {

    List<Emit> segment(Collection<Emit> matches);
}
