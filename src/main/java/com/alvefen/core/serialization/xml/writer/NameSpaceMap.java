/*
 * Keeps a two-way mapping between namespace names and the prefix labels used to write them,
 * assigning a free label when a namespace is first registered. A map built with the copy
 * constructor inherits every mapping but starts with an empty list of new namespaces. As a result,
 * newNamespaces reports only the namespaces registered on that map since it was created, and
 * toLabel turns a multi-part name into a prefixed string using these labels.
 */
package com.alvefen.core.serialization.xml.writer;

import com.alvefen.core.lang.MultiPartName;
import com.alvefen.core.util.Pair;
import com.alvefen.core.util.StringHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public class NameSpaceMap {

    private final @NonNull Map<String, MultiPartName> keyToNameSpace;
    private final @NonNull Map<MultiPartName, String> nameSpaceToKey;
    /**
     * Label and namespace pairs added on this instance, in registration order.
     */
    private final @NonNull List<@NonNull Pair<@NonNull String, @NonNull MultiPartName>> newNamespaces;

    public NameSpaceMap() {
        keyToNameSpace = new HashMap<>(3);
        nameSpaceToKey = new HashMap<>(3);
        newNamespaces = new ArrayList<>(3);
    }

    public NameSpaceMap(@NonNull NameSpaceMap clone) {
        keyToNameSpace = new HashMap<>(clone.keyToNameSpace);
        nameSpaceToKey = new HashMap<>(clone.nameSpaceToKey);
        newNamespaces = new ArrayList<>(3);
    }

    @NonNull List<@NonNull Pair<@NonNull String, @NonNull MultiPartName>> newNamespaces() {
        return new ArrayList<>(newNamespaces);
    }

    @Override
    public @NonNull String toString() {
        return new StringHelper(getClass())
                .append("size", keyToNameSpace.size())
                .append("new", newNamespaces.size(), !newNamespaces.isEmpty())
                .append("root", keyToNameSpace.get(""))
                .toString();
    }

    /**
     * Candidate label for attempt idx: the short label itself at 0; after that ns1, ns2 and so on
     * for an empty short label, or the short label plus the number, e.g. p, p1, p2.
     */
    private static @NonNull String toLabel(@NonNull String shortLabel, int idx) {
        if (idx == 0) {
            return shortLabel;
        } else if (shortLabel.isEmpty()) {
            return "ns" + idx;
        } else {
            return shortLabel + idx;
        }
    }

    public void registerNameSpace(@NonNull MultiPartName namespace) {
        registerNameSpace(namespace, "");
    }

    /**
     * Registering a known namespace again keeps its first label. Otherwise the first unbound
     * candidate is taken: with two namespaces registered under the empty label, the first gets the
     * empty label and the second gets ns1.
     */
    public void registerNameSpace(@NonNull MultiPartName namespace, @NonNull String shortLabel) {
        if (!nameSpaceToKey.containsKey(namespace)) {
            String newLabel;
            for (int idx = 0; keyToNameSpace.containsKey(newLabel = toLabel(shortLabel, idx)); idx++) {
                // empty;
            }
            nameSpaceToKey.put(namespace, newLabel);
            keyToNameSpace.put(newLabel, namespace);
            newNamespaces.add(Pair.of(newLabel, namespace));
        }
    }

    /**
     * A name of more than one part is split by removeLast into a namespace and a short name, and
     * that namespace must be registered or NoSuchElementException is thrown. The empty label
     * yields the bare short name, and any other label yields label:name.
     */
    public @NonNull String toLabel(@NonNull MultiPartName label) {
        if (label.size() > 1) {
            var ns = label.removeLast();
            @Nullable String nsKey = nameSpaceToKey.get(ns);
            if (nsKey == null) {
                throw new NoSuchElementException("NameSpace[" + ns + "] " + this);
            } else if (nsKey.isEmpty()) {
                return label.shortName();
            } else {
                return nsKey + ":" + label.shortName();
            }
        } else {
            return label.shortName();
        }
    }
}
