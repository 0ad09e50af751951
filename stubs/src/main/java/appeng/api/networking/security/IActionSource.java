// Stand-in for AE2's IActionSource: who asks a grid for an operation.
package appeng.api.networking.security;

public interface IActionSource {
    static IActionSource empty() {
        return new IActionSource() {
        };
    }
}
