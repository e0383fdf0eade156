// Stand-in for Cumulus' org.geysermc.cumulus.response.CustomFormResponse: the submitted values,
// read one after another.
package org.geysermc.cumulus.response;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public final class CustomFormResponse {
    private final List<Object> values;
    private int position;

    /** One value per input (its text) and dropdown (the chosen index); labels have none. */
    public CustomFormResponse(List<Object> values) {
        this.values = new ArrayList<>(values);
    }

    /** The next value in the order the components were added, skipping labels. */
    public Object next() {
        if (position >= values.size()) throw new NoSuchElementException("no more values");
        return values.get(position++);
    }
}
