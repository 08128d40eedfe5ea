/*
 * Stand-in for the maker's utility library, written from its callers in this project.
 */
package com.calvatro.util.tree;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Links nodes into a tree through the named properties: a node whose parent id names no node of
 * the list is a root. Children lists are built anew on every call; siblings are ordered by the sort
 * property (nulls last) and the level property gets the depth, 1 for the roots.
 */
public class TreeBuilder {

    private String id;
    private String parentId;
    private String children;
    private String sort;
    private String level;

    public TreeBuilder id(String id) {
        this.id = id;
        return this;
    }

    public TreeBuilder parentId(String parentId) {
        this.parentId = parentId;
        return this;
    }

    public TreeBuilder children(String children) {
        this.children = children;
        return this;
    }

    public TreeBuilder sort(String sort) {
        this.sort = sort;
        return this;
    }

    public TreeBuilder level(String level) {
        this.level = level;
        return this;
    }

    public TreeBuilder build() {
        return this;
    }

    public <T> List<T> toTree(List<T> nodes) {
        Map<Object, BeanWrapper> byId = new LinkedHashMap<>();
        for (T node : nodes) {
            BeanWrapper wrapper = new BeanWrapperImpl(node);
            wrapper.setPropertyValue(children, new ArrayList<>());
            byId.put(wrapper.getPropertyValue(id), wrapper);
        }
        List<T> roots = new ArrayList<>();
        for (BeanWrapper wrapper : byId.values()) {
            BeanWrapper parent = byId.get(wrapper.getPropertyValue(parentId));
            if (parent == null || parent == wrapper) {
                roots.add((T) wrapper.getWrappedInstance());
            } else {
                ((List<Object>) parent.getPropertyValue(children)).add(wrapper.getWrappedInstance());
            }
        }
        arrange(roots, 1);
        return roots;
    }

    private void arrange(List<?> nodes, int depth) {
        if (sort != null) {
            nodes.sort(Comparator.comparing(n -> (Comparable<Object>) new BeanWrapperImpl(n).getPropertyValue(sort),
                    Comparator.nullsLast(Comparator.naturalOrder())));
        }
        for (Object node : nodes) {
            BeanWrapper wrapper = new BeanWrapperImpl(node);
            if (level != null) {
                wrapper.setPropertyValue(level, depth);
            }
            arrange((List<?>) wrapper.getPropertyValue(children), depth + 1);
        }
    }
}
