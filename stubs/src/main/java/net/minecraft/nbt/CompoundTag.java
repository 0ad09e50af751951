// Stand-in for Minecraft's CompoundTag: named NBT values (type 10); numbers keep their own type ids.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    private record NumberTag(byte getId, Number value) implements Tag {
        @Override
        public Tag copy() {
            return this;
        }
    }

    private record UuidTag(UUID value) implements Tag {
        @Override
        public byte getId() {
            return 11;
        }

        @Override
        public Tag copy() {
            return this;
        }
    }

    @Override
    public byte getId() {
        return 10;
    }

    public boolean m_128425_(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == 99 && tag instanceof NumberTag);
    }

    public void m_128365_(String key, Tag tag) {
        tags.put(key, tag);
    }

    public void m_128359_(String key, String value) {
        tags.put(key, new StringTag(value));
    }

    public String m_128461_(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : "";
    }

    public void m_128405_(String key, int value) {
        tags.put(key, new NumberTag((byte) 3, value));
    }

    public int m_128451_(String key) {
        return tags.get(key) instanceof NumberTag tag ? tag.value().intValue() : 0;
    }

    public void m_128356_(String key, long value) {
        tags.put(key, new NumberTag((byte) 4, value));
    }

    public long m_128454_(String key) {
        return tags.get(key) instanceof NumberTag tag ? tag.value().longValue() : 0L;
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, new NumberTag((byte) 1, (byte) (value ? 1 : 0)));
    }

    public boolean m_128471_(String key) {
        return tags.get(key) instanceof NumberTag tag && tag.value().byteValue() != 0;
    }

    public void m_128362_(String key, UUID value) {
        tags.put(key, new UuidTag(value));
    }

    public UUID m_128342_(String key) {
        // A missing or non-UUID entry returns a fixed UUID here, while Minecraft's getUUID throws
        // for it.
        return tags.get(key) instanceof UuidTag tag ? tag.value() : new UUID(0L, 0L);
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tags.equals(tag.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Prints Java map syntax, with record forms for numbers, not Minecraft's SNBT text such as
        // {a:1}.
        return tags.toString();
    }
}
