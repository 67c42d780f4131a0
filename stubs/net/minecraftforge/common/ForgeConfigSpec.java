// Stand-in for the game (Forge), for running Bookwright outside it.
// A config spec: values with defaults, comments and validation, read from and saved to a TOML file.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedConfig config;
    private Path file;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
        values.forEach(v -> v.spec = this);
    }

    @Override
    public synchronized void load(Path file) {
        CommentedConfig read = null;
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                read = new TomlParser().parse(r);
            } catch (Exception e) {
                read = null; // unreadable: rewritten with defaults
            }
        }
        boolean dirty = read == null;
        CommentedConfig c = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> v : values) {
            Object raw = read == null ? null : read.get(v.path);
            if (raw instanceof Number n && v.def instanceof Double) {
                raw = n.doubleValue();
            }
            if (raw == null || !v.validator.test(raw)) {
                raw = v.def;
                dirty = true;
            }
            c.set(v.path, raw);
            if (v.comment != null) {
                c.setComment(v.path, v.comment);
            }
        }
        sectionComments.forEach(c::setComment);
        this.config = c;
        this.file = file;
        if (dirty) {
            save();
        }
    }

    synchronized void save() {
        if (config == null) {
            throw new IllegalStateException("Config is not loaded");
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                new TomlWriter().write(config, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    synchronized CommentedConfig config() {
        if (config == null) {
            throw new IllegalStateException("Cannot get config value before config is loaded");
        }
        return config;
    }

    public static class Builder {
        private final List<String> current = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String comment;

        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String path) {
            current.addAll(Arrays.asList(path.split("\\.")));
            if (comment != null) {
                sectionComments.put(List.copyOf(current), comment);
                comment = null;
            }
            return this;
        }

        public Builder pop() {
            // Popping with nothing pushed throws IndexOutOfBoundsException here, where Forge
            // throws IllegalArgumentException.
            current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            comment = null;
            return value;
        }

        private List<String> path(String key) {
            List<String> p = new ArrayList<>(current);
            p.addAll(Arrays.asList(key.split("\\.")));
            return List.copyOf(p);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(path(path), defaultValue, comment, o -> defaultValue.getClass().isInstance(o)));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(path(path), defaultValue, comment));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            String range = "Range: " + min + " ~ " + max;
            return add(new DoubleValue(path(path), defaultValue, comment == null ? range : comment + "\n" + range,
                    o -> o instanceof Double d && d >= min && d <= max));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            // One bad element makes load fall back to the whole default list here; Forge's
            // correction drops only the bad elements.
            return add(new ConfigValue<List<? extends T>>(path(path), defaultValue, comment,
                    o -> o instanceof List<?> l && l.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(List.copyOf(values), Map.copyOf(sectionComments));
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T def;
        final String comment;
        final Predicate<Object> validator;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, T def, String comment, Predicate<Object> validator) {
            this.path = path;
            this.def = def;
            this.comment = comment;
            this.validator = validator;
        }

        public T get() {
            // The loaded config is read on every call; Forge caches the value until it is set or
            // reloaded.
            return spec.config().get(path);
        }

        public void set(T value) {
            spec.config().set(path, value);
        }

        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean def, String comment) {
            super(path, def, comment, o -> o instanceof Boolean);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double def, String comment, Predicate<Object> validator) {
            super(path, def, comment, validator);
        }
    }
}
