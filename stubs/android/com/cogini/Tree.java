// Stand-in for the outside library's Tree: a tree of values built from paths (rows of a table),
// where equal prefixes share nodes and children keep their insertion order.
package com.cogini;

import java.util.ArrayList;
import java.util.List;

public class Tree<T> {
    public final Node<T> root;

    public Tree(T rootValue) {
        root = new Node<>(rootValue);
    }

    /** Adds the path below the root, reusing the nodes of an equal prefix. */
    public void addNode(List<T> path) {
        Node<T> node = root;
        for (T value : path) {
            Node<T> child = node.child(value);
            if (child == null) {
                child = new Node<>(value);
                node.children.add(child);
            }
            node = child;
        }
    }

    /** The values of the children under the path from node; empty when the path is not there. */
    public List<T> getNodeValue(Node<T> node, List<T> path) {
        List<T> values = new ArrayList<>();
        for (T value : path) {
            node = node.child(value);
            if (node == null) {
                return values;
            }
        }
        for (Node<T> child : node.children) {
            values.add(child.value);
        }
        return values;
    }

    public static class Node<T> {
        public final T value;
        public final List<Node<T>> children = new ArrayList<>();

        Node(T value) {
            this.value = value;
        }

        Node<T> child(T value) {
            for (Node<T> child : children) {
                if (child.value == null ? value == null : child.value.equals(value)) {
                    return child;
                }
            }
            return null;
        }
    }
}
