// Stand-in for AE2's KeyCounter: amounts counted by key.
package appeng.api.stacks;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class KeyCounter {
    /**
     * Keeps insertion order, unlike AE2's hashed counter.
     */
    private final Map<AEKey, Long> amounts = new LinkedHashMap<>();

    public void add(AEKey key, long amount) {
        amounts.merge(key, amount, Long::sum);
    }

    public long get(AEKey key) {
        return amounts.getOrDefault(key, 0L);
    }

    public Set<AEKey> keySet() {
        return amounts.keySet();
    }
}
