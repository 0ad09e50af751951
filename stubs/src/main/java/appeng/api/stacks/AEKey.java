// Stand-in for AE2's AEKey: a kind of thing a grid stores, without an amount.
package appeng.api.stacks;

public abstract class AEKey {
}
