package com.adobe.fmdita.common;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Values stored under keys made of segments, such as the segments of a path, with a lookup of
 * the value stored under the longest prefix of a key.
 */
public class Trie<T> {

    private static final class TrieNode<T> {
        final Map<T, TrieNode<T>> children = new HashMap<>();
        JSONObject value;
    }

    private final TrieNode<T> root = new TrieNode<>();

    public void insert(T[] key, JSONObject value) {
        TrieNode<T> node = root;
        for (T segment : key) {
            node = node.children.computeIfAbsent(segment, s -> new TrieNode<>());
        }
        node.value = value;
    }

    /** The value stored under exactly this key, or null. */
    public JSONObject retrieve(T[] key) {
        TrieNode<T> node = find(key);
        return node == null ? null : node.value;
    }

    public void delete(T[] key) {
        TrieNode<T> node = find(key);
        if (node != null) {
            node.value = null;
        }
    }

    /** The value stored under the longest prefix of the key that holds one, or null. */
    public JSONObject largestPrefix(T[] key) {
        TrieNode<T> node = root;
        JSONObject found = node.value;
        for (T segment : key) {
            node = node.children.get(segment);
            if (node == null) {
                break;
            }
            if (node.value != null) {
                found = node.value;
            }
        }
        return found;
    }

    private TrieNode<T> find(T[] key) {
        TrieNode<T> node = root;
        for (int i = 0; i < key.length && node != null; i++) {
            node = node.children.get(key[i]);
        }
        return node;
    }
}
