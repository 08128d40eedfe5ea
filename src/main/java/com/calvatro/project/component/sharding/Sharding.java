package com.calvatro.project.component.sharding;

/**
 * One shard of a sharded run: index (from 0) among total shards.
 */
public class Sharding {

    private final int total;

    private final int index;

    public Sharding(int total, int index) {
        this.total = total;
        this.index = index;
    }

    public int getTotal() {
        return total;
    }

    public int getIndex() {
        return index;
    }
}
