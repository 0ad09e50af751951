// Stand-in for Refined Storage's IStorageCache: a network's listing of one kind of stack.
package com.refinedmods.refinedstorage.api.storage.cache;

import com.refinedmods.refinedstorage.api.util.IStackList;

public interface IStorageCache<T> {
    IStackList<T> getList();
}
