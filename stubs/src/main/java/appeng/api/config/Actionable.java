// Stand-in for AE2's Actionable: whether a storage operation only reports or is carried out.
package appeng.api.config;

public enum Actionable {
    SIMULATE, MODULATE
}
