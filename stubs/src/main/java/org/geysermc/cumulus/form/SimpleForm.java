// Stand-in for Cumulus' org.geysermc.cumulus.form.SimpleForm: a title, a content text and a list
// of buttons; the valid result handler gets the pressed button.
package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.geysermc.cumulus.component.ButtonComponent;
import org.geysermc.cumulus.response.SimpleFormResponse;
import org.geysermc.cumulus.util.FormImage;

/**
 * A final class here; Cumulus declares SimpleForm as an interface.
 */
public final class SimpleForm implements Form {
    private final String title;
    private final String content;
    private final List<ButtonComponent> buttons;
    private final Consumer<SimpleFormResponse> validResultHandler;
    private final Runnable closedOrInvalidResultHandler;

    private SimpleForm(Builder builder) {
        this.title = builder.title;
        this.content = builder.content;
        this.buttons = new ArrayList<>(builder.buttons);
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
        return content;
    }

    @Override
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < buttons.size(); i++) {
            ButtonComponent b = buttons.get(i);
            String line = i + ": " + b.text();
            if (b.image() != null) line += " [image " + b.image().type().name().toLowerCase(Locale.ROOT) + " " + b.image().data() + "]";
            lines.add(line);
        }
        return lines;
    }

    @Override
    public void answer(String text) {
        int id;
        try {
            id = Integer.parseInt(text.strip());
        } catch (NumberFormatException e) {
            id = -1;
        }
        if (id < 0 || id >= buttons.size()) {
            if (closedOrInvalidResultHandler != null) closedOrInvalidResultHandler.run();
            throw new IllegalArgumentException("no button " + text + " (0-" + (buttons.size() - 1) + ")");
        }
        if (validResultHandler != null) validResultHandler.accept(new SimpleFormResponse(id));
    }

    /**
     * Lacks Cumulus' button(String) overload, so a button without an image goes through
     * button(ButtonComponent.of(text)).
     */
    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<ButtonComponent> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> validResultHandler;
        private Runnable closedOrInvalidResultHandler;

        private Builder() {
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder content(String content) {
            this.content = content;
            return this;
        }

        public Builder button(ButtonComponent button) {
            buttons.add(button);
            return this;
        }

        public Builder button(String text, FormImage.Type type, String data) {
            buttons.add(ButtonComponent.of(text, FormImage.of(type, data)));
            return this;
        }

        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) {
            this.validResultHandler = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            this.closedOrInvalidResultHandler = handler;
            return this;
        }

        public SimpleForm build() {
            return new SimpleForm(this);
        }
    }
}
