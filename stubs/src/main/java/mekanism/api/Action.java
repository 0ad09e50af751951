// Stand-in for Mekanism's Action: whether a handler call only simulates or really executes.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE
}
