/*
 * Models a habit score that can appear in JSON as either a plain number or a two-element [hours,
 * minutes] array. Jackson builds a score through the factory, which picks FloatScore or ClockScore
 * from the decoded value's Java type. Each subclass writes itself back in the same raw shape,
 * ignoring Jackson type info. A score can be compared only with a score of its own subclass.
 */
package com.torbetec.android.basis.web.data;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializable;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.torbetec.android.basis.util.DateUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Habit scores are stored as plain JSON values, but need custom types in order to deserialize them correctly.
 */
public abstract class WebHabitScore implements JsonSerializable, Cloneable, Comparable<WebHabitScore> {

    /**
     * Jackson passes the untyped decoded value. Integers and doubles become a FloatScore, and a
     * list becomes a ClockScore, so [7, 30] gives 7:30. Any other value, such as a string or a
     * Long, returns null.
     */
    @JsonCreator
    public static WebHabitScore factory(Object object) {
        WebHabitScore score = null;
        if (object instanceof Integer) {
            Integer value = (Integer) object;
            FloatScore floatScore = new FloatScore();
            floatScore.value = value.floatValue();
            score = floatScore;
        } else if (object instanceof Double) {
            Double value = (Double) object;
            FloatScore floatScore = new FloatScore();
            floatScore.value = value.floatValue();
            score = floatScore;
        } else if (object instanceof ArrayList<?>) {
            ArrayList<?> arr = (ArrayList<?>) object;
            ClockScore clockScore = new ClockScore();
            // Assumes at least two Integer elements; any other list content makes the get or the
            // cast throw.
            clockScore.hours = (Integer) arr.get(0);
            clockScore.minutes = (Integer) arr.get(1);
            score = clockScore;
        }

        return score;
    }

    public abstract void add(float value);

    @Override
    public abstract WebHabitScore clone();

    @Override
    public abstract int compareTo(WebHabitScore score);

    @Override
    public abstract void serialize(JsonGenerator gen, SerializerProvider serializers) throws IOException;

    /**
     * Writes the plain value without any type wrapper, so polymorphic serialization still gives
     * the raw JSON shape.
     */
    @Override
    public void serializeWithType(JsonGenerator gen, SerializerProvider serializers,
            TypeSerializer typeSer) throws IOException {
        serialize(gen, serializers);
    }

    public static class ClockScore extends WebHabitScore {

        public Integer hours;
        public Integer minutes;

        public ClockScore() {}

        /**
         * Adds whole minutes after truncating the fraction, and carries upward: 7:50 plus 25 gives
         * 75 minutes, which becomes 8:15. Only overflow past 59 is normalised.
         */
        @Override
        public void add(float value) {
            minutes += (int) value;
            if (minutes >= 60) {
                hours += minutes / 60;
                minutes = minutes % 60;
            }
        }

        @Override
        public ClockScore clone() {
            ClockScore newClockScore = new ClockScore();
            newClockScore.hours = this.hours.intValue();
            newClockScore.minutes = this.minutes.intValue();
            return newClockScore;
        }

        /**
         * Orders by hour, then by minute. A FloatScore argument throws instead of returning a
         * result.
         */
        @Override
        public int compareTo(WebHabitScore score) {
            if (!(score instanceof ClockScore)) {
                throw new IllegalArgumentException(
                        "Can't compare ClockScore to anything other than other ClockScore");
            }

            ClockScore clockScore = (ClockScore) score;

            int hourComparison = hours.compareTo(clockScore.hours);
            if (hourComparison == 0) {
                return minutes.compareTo(clockScore.minutes);
            } else {
                return hourComparison;
            }
        }

        /**
         * Today's date at the score's hour and minute. Seconds and milliseconds stay at the
         * current time's values.
         */
        public Calendar getCalendar() {
            Calendar cal = new GregorianCalendar();
            cal.set(Calendar.HOUR_OF_DAY, hours.intValue());
            cal.set(Calendar.MINUTE, minutes.intValue());
            return cal;
        }

        /**
         * Writes the same [hours, minutes] array shape that the factory reads.
         */
        @Override
        public void serialize(JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeStartArray();
            gen.writeNumber(hours.intValue());
            gen.writeNumber(minutes.intValue());
            gen.writeEndArray();
        }

        @Override
        public String toString() {
            return DateUtils.formatHourLowercase(getCalendar().getTime());
        }
    }

    public static class FloatScore extends WebHabitScore {

        public Float value;

        public FloatScore() {}

        @Override
        public void add(float val) {
            value += val;
        }

        @Override
        public FloatScore clone() {
            FloatScore newFloatScore = new FloatScore();
            newFloatScore.value = this.value.floatValue();
            return newFloatScore;
        }

        @Override
        public int compareTo(WebHabitScore score) {
            if (!(score instanceof FloatScore)) {
                throw new IllegalArgumentException(
                        "Can't compare FloatScore to anything other than other FloatScore");
            }
            // Compares with Float.compareTo, so NaN sorts above every other value.
            return value.compareTo(((FloatScore) score).value);
        }

        @Override
        public void serialize(JsonGenerator gen, SerializerProvider serializers) throws IOException {
            // A bare number, which the factory turns back into a FloatScore when read.
            gen.writeNumber(value.floatValue());
        }

        @Override
        @SuppressLint("DefaultLocale")
        public String toString() {
            // Rounds to a whole number using Formatter's half-up rounding: 12.6 gives "13" and 2.5
            // gives "3".
            return String.format("%.0f", value);
        }
    }

}
