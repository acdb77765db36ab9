// Stand-in of the host (Minecraft 1.20.1 / Forge 47 / Mojang libraries): only the members this project calls. See README.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;

/**
 * A config layout: values by dotted path ("digestion.stomach_capacity"), each with its default and
 * the range it must stay in. A value answers its default until the loader (or a caller) sets it
 * through set(...) / ForgeConfigSpec.setRaw(path, value); a value outside its range (or of the
 * wrong kind) is refused and the default kept, as the game corrects a bad config file.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final Map<String, ConfigValue<?>> values;
    private final Map<String, String> comments;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values, Map<String, String> comments) {
        this.values = Collections.unmodifiableMap(values);
        this.comments = Collections.unmodifiableMap(comments);
    }

    /** Every value by its dotted path, in definition order. */
    public Map<String, ConfigValue<?>> getValues() { return values; }

    /** The comment given for a path (a value or a section), or null. */
    public String getComment(String path) { return comments.get(path); }

    /**
     * Sets the value at a dotted path from a loaded config (a Number is narrowed to the value's
     * kind). Answers false, changing nothing, for an unknown path or a value the spec refuses.
     */
    public boolean setRaw(String path, Object raw) {
        ConfigValue<?> value = values.get(path);
        return value != null && value.trySet(raw);
    }

    /** Puts every value back to its default. */
    public void resetToDefaults() {
        for (ConfigValue<?> value : values.values()) {
            value.current = null;
        }
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<String, String> comments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private String pendingComment;

        public Builder() {
        }

        /** The comment of the next push or define. */
        public ForgeConfigSpec.Builder comment(String comment) {
            pendingComment = pendingComment == null ? comment : pendingComment + "\n" + comment;
            return this;
        }

        public ForgeConfigSpec.Builder push(String section) {
            path.add(section);
            takeComment(String.join(".", path));
            return this;
        }

        public ForgeConfigSpec.Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without a matching push()");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public ForgeConfigSpec.BooleanValue define(String name, boolean defaultValue) {
            return add(name, new BooleanValue(fullPath(name), defaultValue));
        }

        public ForgeConfigSpec.IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(name, new IntValue(fullPath(name), defaultValue, min, max));
        }

        public ForgeConfigSpec.DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(name, new DoubleValue(fullPath(name), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Missing pop() for " + path);
            }
            return new ForgeConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
        }

        private String fullPath(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(String name, V value) {
            String key = value.getPath();
            if (values.containsKey(key)) {
                throw new IllegalArgumentException("Config value defined twice: " + key);
            }
            values.put(key, value);
            takeComment(key);
            return value;
        }

        private void takeComment(String key) {
            if (pendingComment != null) {
                comments.put(key, pendingComment);
                pendingComment = null;
            }
        }
    }

    /** One config value: its default until set. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final String path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private volatile T current;

        ConfigValue(String path, T defaultValue, Predicate<Object> validator) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public String getPath() { return path; }

        public T getDefault() { return defaultValue; }

        public T get() {
            T value = current;
            return value != null ? value : defaultValue;
        }

        /** Sets the value; throws IllegalArgumentException when the spec refuses it. */
        public void set(T value) {
            if (!trySet(value)) {
                throw new IllegalArgumentException("Invalid value for " + path + ": " + value);
            }
        }

        @SuppressWarnings("unchecked")
        boolean trySet(Object raw) {
            Object converted = convert(raw);
            if (converted == null || !validator.test(converted)) {
                return false;
            }
            current = (T) converted;
            return true;
        }

        Object convert(Object raw) {
            return raw;
        }
    }

    public static class BooleanValue extends ForgeConfigSpec.ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ForgeConfigSpec.ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
        }

        @Override
        Object convert(Object raw) {
            if (raw instanceof Number n && n.doubleValue() == Math.rint(n.doubleValue())
                    && n.doubleValue() >= Integer.MIN_VALUE && n.doubleValue() <= Integer.MAX_VALUE) {
                return n.intValue();
            }
            return null;
        }
    }

    public static class DoubleValue extends ForgeConfigSpec.ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, v -> v instanceof Double d && d >= min && d <= max);
        }

        @Override
        Object convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : null;
        }
    }
}
