// Stand-in for Refined Storage's StackListEntry: one stack of a stack list.
package com.refinedmods.refinedstorage.api.util;

public final class StackListEntry<T> {
    private final T stack;

    public StackListEntry(T stack) {
        this.stack = stack;
    }

    public T getStack() {
        return stack;
    }
}
