/*
 * Turns a JSON number of seconds since the epoch into a Date for Jackson.
 */
package com.torbetec.android.basis.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.util.Date;

public class DateJsonDeserializer extends JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        long timestamp = jsonParser.getLongValue();
        // Date expects milliseconds, so the seconds are scaled up: 1500 becomes 1500000 ms.
        return new Date(timestamp * 1000);
    }
}
