// Stand-in for Refined Storage's IStackList: the stacks a network holds and their counts.
package com.refinedmods.refinedstorage.api.util;

import java.util.Collection;

public interface IStackList<T> {
    Collection<StackListEntry<T>> getStacks();

    int getCount(T stack);
}
