// Stand-in for Botania's ManaReceiver: mana held up to a capacity; a negative receive drains it.
package vazkii.botania.api.mana;

public final class ManaReceiver {
    private final int capacity;
    private int mana;

    public ManaReceiver(int capacity) {
        this.capacity = capacity;
    }

    public int getCurrentMana() {
        return mana;
    }

    public int getCapacity() {
        return capacity;
    }

    public void receiveMana(int amount) {
        mana = (int) Math.max(0, Math.min(capacity, (long) mana + amount));
    }
}
