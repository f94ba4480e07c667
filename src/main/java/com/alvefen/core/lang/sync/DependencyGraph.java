/*
 * Produces keys in an order where each key comes after every key it depends on, one step at a
 * time. Callers build the graph with node() and dependsOn(), then done(), which hasNext and toList
 * also call, moves dependency-free nodes to the ready queue. Each next() takes the first ready
 * node, marks it complete and removes it from the dependency sets of waiting nodes, promoting
 * those left with none. A node sits in one of the notReady, ready or complete lists, and a cycle
 * leaves nodes waiting with nothing ready, which hasNext reports by throwing.
 */
package com.alvefen.core.lang.sync;

import com.alvefen.core.lang.Level;
import com.alvefen.core.system.ActorContext;
import com.alvefen.core.text.writer.TextPrinter;
import com.alvefen.core.text.writer.spi.TextPrintable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class DependencyGraph<K extends Object> implements TextPrintable {

    private final Map<K,Node> nodes = new HashMap<>();

    private boolean initialized = false;
    private final LinkedList<Node> notReady = new LinkedList<>();
    private final LinkedList<Node> ready = new LinkedList<>();
    private final LinkedList<Node> complete = new LinkedList<>();

    /**
     * A key named only as a dependency also becomes a node here, with no dependencies of its own,
     * so it will be ready first.
     */
    public Node node(K key) {
        var existing = nodes.get(key);
        if (existing != null) {
            return existing;
        }
        var newNode = new Node(key);
        nodes.put(key, newNode);
        notReady.add(newNode);
        return newNode;
    }

    @Override
    public void print(ActorContext ctx, TextPrinter out, Level level) {
        for (Node node : complete) {
            out.printfln("$[#1]", node);
        }
        for (Node node : ready) {
            out.printfln("$[#1]", node);
        }
        for (Node node : notReady) {
            out.printfln("$[#1]", node);
        }
    }

    /**
     * Drains the graph through hasNext/next, so after this call no further keys remain to iterate.
     */
    public ArrayList<K> toList() {
        if (!initialized) {
            done();
        }
        var list = new ArrayList<K>(ready.size() + notReady.size());
        while (hasNext()) {
            list.add(next());
        }
        return list;
    }
    
    public ArrayList<K> toReversedList() {
        var list = toList();
        Collections.reverse(list);
        return list;
    }

    /**
     * The initial scan runs only once; later moves from notReady to ready happen inside
     * Node.complete().
     */
    public void done() {
        if (!initialized) {
            initialized = true;
            var nodes = notReady.iterator();
            while (nodes.hasNext()) {
                var node = nodes.next();
                if (node.isReady()) {
                    nodes.remove();
                    ready.add(node);
                }
            }
        }
    }

    public boolean hasNext() {
        if (!initialized) {
            done();
        }
        // Nothing ready while nodes still wait means their dependencies can never complete, as
        // when A depends on B and B depends on A.
        if (ready.isEmpty()) {
            if (!notReady.isEmpty()) {
                throw new IllegalStateException("Bad graph");
            }
            return false;
        }
        return true;
    }

    public K next() {
        // Keys come out in the order their nodes became ready; with an empty ready queue
        // removeFirst throws, so hasNext must be checked first.
        var next = ready.removeFirst();
        next.complete();
        return next.key;
    }

    public class Node {
        private final K key;
        private final Set<Node> dependencies = new HashSet<>();
        private boolean complete = false;

        private Node(K key) {
            this.key = key;
        }

        public K key() {
            return key;
        }

        /**
         * Resolves the key through node(), creating the dependency node if needed.
         */
        public void dependsOn(K key) {
            // This is an equality check, so a node depending on its own key is ignored.
            if (!Objects.equals(key, this.key)) {
                this.dependencies.add(node(key));
            }
        }

        private final String depCsv() {
            return dependencies.stream().map(n->n.key).map(Objects::toString).collect(Collectors.joining(", "));
        }

        @Override
        public String toString() {
            return TextPrinter.forLabel(key.toString())
                    .printValueLine(depCsv(), !dependencies.isEmpty())
                    .printKeyValueLine("ready", isReady())
                    .printKeyValueLine("complete", complete)
                    .done()
                    .toString();
        }

        private boolean isReady() {
            return dependencies.isEmpty();
        }

        private void dependencyComplete(Node complete) {
            dependencies.remove(complete);
        }

        /**
         * With A ready and B depending only on A, completing A removes A from B's set, which
         * empties it, so B is moved to the end of ready.
         */
        private void complete() {
            complete = true;
            DependencyGraph.this.complete.add(this);
            var nodes = notReady.iterator();
            while (nodes.hasNext()) {
                var node = nodes.next();
                node.dependencyComplete(this);
                if (node.isReady()) {
                    nodes.remove();
                    ready.add(node);
                }
            }
        }
    }
}
