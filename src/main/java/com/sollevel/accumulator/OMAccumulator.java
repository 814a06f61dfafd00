package com.sollevel.accumulator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Named node of an accumulator tree holding leaves and child nodes in insertion order. Leaf
 * names are unique on a node: a later write to the same name replaces the value in place. Child
 * nodes may repeat a name (e.g. "AmIOnTrace"). Safe to write from several threads.
 */
public class OMAccumulator extends AbstractAccumulator {

    private final List<AbstractAccumulator> mChildren = new ArrayList<AbstractAccumulator>();

    public OMAccumulator(String name) {
        super(name);
    }

    public synchronized void addLeafAccumulator(OMLeafAccumulator leaf) {
        for (int i = 0; i < mChildren.size(); i++) {
            AbstractAccumulator child = mChildren.get(i);
            if (child instanceof OMLeafAccumulator && child.getName().equals(leaf.getName())) {
                mChildren.set(i, leaf);
                return;
            }
        }
        mChildren.add(leaf);
    }

    public synchronized void addAccumulator(OMAccumulator accumulator) {
        mChildren.add(accumulator);
    }

    /**
     * Sets the named leaf, adding it when absent.
     */
    public void updateValue(String name, String value) {
        addLeafAccumulator(new OMLeafAccumulator(name, value));
    }

    /**
     * Value of the named leaf on this node, or null.
     */
    public synchronized String getValue(String name) {
        for (AbstractAccumulator child : mChildren) {
            if (child instanceof OMLeafAccumulator && child.getName().equals(name)) {
                return ((OMLeafAccumulator) child).getValue();
            }
        }
        return null;
    }

    /**
     * First child node with the name, or null.
     */
    public synchronized OMAccumulator getAccumulator(String name) {
        for (AbstractAccumulator child : mChildren) {
            if (child instanceof OMAccumulator && child.getName().equals(name)) {
                return (OMAccumulator) child;
            }
        }
        return null;
    }

    /**
     * All child nodes with the name, in insertion order.
     */
    public synchronized List<OMAccumulator> getAllAccumulators(String name) {
        List<OMAccumulator> result = new ArrayList<OMAccumulator>();
        for (AbstractAccumulator child : mChildren) {
            if (child instanceof OMAccumulator && child.getName().equals(name)) {
                result.add((OMAccumulator) child);
            }
        }
        return result;
    }

    public boolean hasChildAccumulator(String name) {
        return getAccumulator(name) != null;
    }

    /**
     * Removes every child node with the name.
     */
    public synchronized void removeAccumulator(String name) {
        for (int i = mChildren.size() - 1; i >= 0; i--) {
            AbstractAccumulator child = mChildren.get(i);
            if (child instanceof OMAccumulator && child.getName().equals(name)) {
                mChildren.remove(i);
            }
        }
    }

    /**
     * Snapshot of the leaves and child nodes, in insertion order.
     */
    public synchronized List<AbstractAccumulator> getList() {
        return new ArrayList<AbstractAccumulator>(mChildren);
    }

    @Override
    public synchronized OMAccumulator clone() {
        OMAccumulator copy = new OMAccumulator(getName());
        for (AbstractAccumulator child : mChildren) {
            copy.mChildren.add(child.clone());
        }
        return copy;
    }

    /**
     * Children as a JSON object; child nodes sharing a name become an array.
     */
    @Override
    synchronized void appendJsonValue(StringBuilder sb) {
        Map<String, List<AbstractAccumulator>> byName = new LinkedHashMap<String, List<AbstractAccumulator>>();
        for (AbstractAccumulator child : mChildren) {
            List<AbstractAccumulator> group = byName.get(child.getName());
            if (group == null) {
                group = new ArrayList<AbstractAccumulator>();
                byName.put(child.getName(), group);
            }
            group.add(child);
        }
        sb.append('{');
        boolean first = true;
        for (Map.Entry<String, List<AbstractAccumulator>> entry : byName.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(quote(entry.getKey())).append(':');
            List<AbstractAccumulator> group = entry.getValue();
            if (group.size() == 1) {
                group.get(0).appendJsonValue(sb);
            } else {
                sb.append('[');
                for (int i = 0; i < group.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    group.get(i).appendJsonValue(sb);
                }
                sb.append(']');
            }
        }
        sb.append('}');
    }

    /**
     * The node as JSON: {"name":{...children...}}.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append(quote(getName())).append(':');
        appendJsonValue(sb);
        sb.append('}');
        return sb.toString();
    }
}
