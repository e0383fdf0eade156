// Stand-in for Cumulus' org.geysermc.cumulus.form.CustomForm: a title and a list of labels, text
// inputs and dropdowns; the valid result handler reads the submitted values in order.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.CustomFormResponse;

/**
 * A final class here, while Cumulus declares CustomForm as an interface built through its builder.
 */
public final class CustomForm implements Form {
    /** A label (no value), an input (a text) or a dropdown (an option index). */
    private static final class Component {
        final String kind;
        final String text;
        final String placeholder;
        final String defaultText;
        final String[] options;

        Component(String kind, String text, String placeholder, String defaultText, String[] options) {
            this.kind = kind;
            this.text = text;
            this.placeholder = placeholder;
            this.defaultText = defaultText;
            this.options = options;
        }
    }

    private final String title;
    private final List<Component> components;
    private final Consumer<CustomFormResponse> validResultHandler;
    private final Runnable closedOrInvalidResultHandler;

    private CustomForm(Builder builder) {
        this.title = builder.title;
        this.components = new ArrayList<>(builder.components);
        this.validResultHandler = builder.validResultHandler;
        this.closedOrInvalidResultHandler = builder.closedOrInvalidResultHandler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String title() {
        return title;
    }

    @Override
    public String content() {
        return "";
    }

    @Override
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < components.size(); i++) {
            Component c = components.get(i);
            switch (c.kind) {
                case "label":
                    lines.add(i + ": label " + c.text);
                    break;
                case "input":
                    lines.add(i + ": input \"" + c.text + "\" (" + c.placeholder + ") = \"" + c.defaultText + "\"");
                    break;
                default:
                    StringBuilder sb = new StringBuilder(i + ": dropdown \"" + c.text + "\"");
                    for (int o = 0; o < c.options.length; o++) sb.append(' ').append(o).append('=').append(c.options[o]);
                    lines.add(sb.toString());
            }
        }
        return lines;
    }

    /**
     * V1|V2|… fill the inputs and dropdowns in order (labels take none); inputs keep the text as
     * given, dropdowns take an option index. Components left without a value (and dropdowns given
     * an empty one) keep their default.
     */
    @Override
    public void answer(String text) {
        String[] given = text.isEmpty() ? new String[0] : text.split("\\|", -1);
        List<Object> values = new ArrayList<>();
        int g = 0;
        for (Component c : components) {
            if (c.kind.equals("label")) continue;
            String v = g < given.length ? given[g] : null;
            g++;
            if (c.kind.equals("input")) {
                values.add(v != null ? v : c.defaultText);
                continue;
            }
            int index = 0;
            if (v != null && !v.isBlank()) {
                try {
                    index = Integer.parseInt(v.strip());
                } catch (NumberFormatException e) {
                    index = -1;
                }
                if (index < 0 || index >= c.options.length) {
                    invalid("dropdown \"" + c.text + "\" has no option " + v + " (0-" + (c.options.length - 1) + ")");
                }
            }
            values.add(index);
        }
        if (given.length > g) invalid("the form takes " + g + " values, got " + given.length);
        if (validResultHandler != null) validResultHandler.accept(new CustomFormResponse(values));
    }

    private void invalid(String why) {
        if (closedOrInvalidResultHandler != null) closedOrInvalidResultHandler.run();
        throw new IllegalArgumentException(why);
    }

    /**
     * Offers only label, input and dropdown; Cumulus' builder also has toggle, slider and step
     * slider, which this form cannot hold.
     */
    public static final class Builder {
        private String title = "";
        private final List<Component> components = new ArrayList<>();
        private Consumer<CustomFormResponse> validResultHandler;
        private Runnable closedOrInvalidResultHandler;

        private Builder() {
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder label(String text) {
            components.add(new Component("label", text, null, null, null));
            return this;
        }

        public Builder input(String text, String placeholder, String defaultText) {
            components.add(new Component("input", text, placeholder, defaultText, null));
            return this;
        }

        public Builder dropdown(String text, String... options) {
            components.add(new Component("dropdown", text, null, null, options.clone()));
            return this;
        }

        public Builder validResultHandler(Consumer<CustomFormResponse> handler) {
            this.validResultHandler = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            this.closedOrInvalidResultHandler = handler;
            return this;
        }

        public CustomForm build() {
            return new CustomForm(this);
        }
    }
}
