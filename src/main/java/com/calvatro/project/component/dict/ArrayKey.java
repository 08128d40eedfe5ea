package com.calvatro.project.component.dict;

/**
 * A dictionary key made of several parts, equal to any key with the same parts in the same order.
 */
public class ArrayKey extends ObjectKey {

    public ArrayKey(Object... parts) {
        super(parts);
    }
}
