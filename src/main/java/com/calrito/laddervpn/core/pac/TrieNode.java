/*
 * Stores domain rules as a character trie, where each path from the root spells a rule prefix and
 * a flag marks where a full rule ends. insert builds paths, and delete unmarks a rule and prunes
 * the nodes it leaves empty. The three lookups differ in what counts as a hit: match needs the
 * whole input to equal a rule, matchPrefix a rule at the start, and contains a rule anywhere
 * inside. getAllRules walks the trie to list every stored rule.
 */
package com.calrito.laddervpn.core.pac;

import java.util.HashMap;
import java.util.Map;

public class TrieNode {
    private final char value;
    private final Map<Character, TrieNode> children;
    private boolean isEndOfRule;

    public TrieNode() {
        this.value = 0;
        this.isEndOfRule = false;
        this.children = new HashMap<>();
    }

    public boolean delete(String domain) {
        return delete(this, domain, 0);
    }

    private boolean delete(TrieNode current, String domain, int index) {
        if (index == domain.length()) {
            if (!current.isEndOfRule) {
                return false;
            }
            current.isEndOfRule = false;
            // Returns whether the caller may remove this node, which holds only when it ended a
            // rule and has no children. The public delete therefore returns the root's prune flag,
            // true only when the trie is left with no rules, rather than whether the rule existed.
            return current.children.isEmpty();
        }

        char c = domain.charAt(index);
        TrieNode node = current.children.get(c);
        if (node == null) {
            return false;
        }

        boolean shouldDeleteCurrentNode = delete(node, domain, index + 1);
        if (shouldDeleteCurrentNode) {
            current.children.remove(c);
            // Pruning stops at the first ancestor that still ends another rule or has other
            // children: with "ab" and "abc" stored, deleting "abc" removes only the c node.
            return current.children.isEmpty() && !current.isEndOfRule;
        }

        return false;
    }

    private TrieNode(char value) {
        this.value = value;
        this.isEndOfRule = false;
        this.children = new HashMap<>();
    }


    public static TrieNode createNode(char value) {
        return new TrieNode(value);
    }

    /**
     * Returns true if any inserted rule occurs anywhere inside domain. For example, rule "abc"
     * matches "xabcy". A rule of "" is never found, because the root's mark is never checked.
     */
    public boolean contains(String domain) {
        for (int i = 0; i < domain.length(); i++) {
            TrieNode current = this;
            for (int j = i; j < domain.length(); j++) {
                char c = domain.charAt(j);
                if (!current.children.containsKey(c)) {
                    break;
                }
                current = current.children.get(c);
                if (current.isEndOfRule) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * One shared builder holds the current path. Each child character is appended before the
     * recursive call and removed after it, so on entry sb must already hold the path to node,
     * which is empty for the root.
     */
    public void getAllRules(StringBuilder sb, TrieNode node, Map<String, Boolean> rules) {
        if (node.isEndOfRule) {
            rules.put(sb.toString(), true);
        }

        for (Map.Entry<Character, TrieNode> entry : node.children.entrySet()) {
            sb.append(entry.getKey());
            getAllRules(sb, entry.getValue(), rules);
            sb.deleteCharAt(sb.length() - 1);
        }
    }

    public void insert(String domain) {
        TrieNode current = this;
        for (char c : domain.toCharArray()) {
            current = current.children.computeIfAbsent(c, TrieNode::createNode);
        }
        current.isEndOfRule = true;
    }

    public boolean match(String domain) {
        TrieNode current = this;
        for (char c : domain.toCharArray()) {
            if (!current.children.containsKey(c)) {
                return false;
            }
            current = current.children.get(c);
        }
        return current.isEndOfRule;
    }

    public boolean matchPrefix(String domain) {
        TrieNode current = this;
        for (char c : domain.toCharArray()) {
            if (!current.children.containsKey(c)) {
                return false;
            }
            current = current.children.get(c);
            // Returns true as soon as a rule ends within the input: with rule "ab" stored, "abc"
            // matches but "a" does not.
            if (current.isEndOfRule) {
                return true;
            }
        }
        return false;
    }
}
