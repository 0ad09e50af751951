// Stand-in for Refined Storage's Action: whether a storage operation is carried out or only reported.
package com.refinedmods.refinedstorage.api.util;

public enum Action {
    PERFORM, SIMULATE
}
