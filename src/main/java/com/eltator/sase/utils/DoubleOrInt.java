package com.eltator.sase.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A JSON number that keeps its form: whole values are written as integers, others as decimals.
 */
public class DoubleOrInt {
    public final Number value;

    public DoubleOrInt(Number value) {
        this.value = value;
    }

    /**
     * Gson adapter for DoubleOrInt; reads numbers or numeric strings, and null.
     */
    public static class DoubleOrIntAdapter extends TypeAdapter<DoubleOrInt> {
        @Override
        public void write(JsonWriter out, DoubleOrInt number) throws IOException {
            if (number == null || number.value == null) {
                out.nullValue();
            } else if (number.value.doubleValue() == Math.rint(number.value.doubleValue())) {
                out.value(number.value.longValue());
            } else {
                out.value(number.value.doubleValue());
            }
        }

        @Override
        public DoubleOrInt read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                return null;
            }
            double value = Double.parseDouble(in.nextString());
            return new DoubleOrInt(value == Math.rint(value) ? (Number) (long) value : (Number) value);
        }
    }
}
