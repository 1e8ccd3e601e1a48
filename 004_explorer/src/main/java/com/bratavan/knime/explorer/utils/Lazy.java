package com.bratavan.knime.explorer.utils;

import java.util.Objects;
import java.util.function.Supplier;

/** A value computed by its supplier on the first get and kept from then on. */
public final class Lazy<T> implements Supplier<T> {

    private Supplier<T> supplier;
    private T value;

    public Lazy(final Supplier<T> supplier) {
        this.supplier = Objects.requireNonNull(supplier);
    }

    @Override
    public synchronized T get() {
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
