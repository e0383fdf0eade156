// Stand-in for Cumulus' org.geysermc.cumulus.form.ModalForm: a title, a content text and two
// buttons; the valid result handler learns whether the first was pressed.
package org.geysermc.cumulus.form;

import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.ModalFormResponse;

/**
 * A final class here; Cumulus declares ModalForm as an interface.
 */
public final class ModalForm implements Form {
    private final String title;
    private final String content;
    private final String button1;
    private final String button2;
    private final Consumer<ModalFormResponse> validResultHandler;
    private final Runnable closedOrInvalidResultHandler;

    private ModalForm(Builder builder) {
        this.title = builder.title;
        this.content = builder.content;
        this.button1 = builder.button1;
        this.button2 = builder.button2;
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
        return List.of("0: " + button1, "1: " + button2);
    }

    @Override
    public void answer(String text) {
        String t = text.strip();
        if (!t.equals("0") && !t.equals("1")) {
            if (closedOrInvalidResultHandler != null) closedOrInvalidResultHandler.run();
            throw new IllegalArgumentException("no button " + text + " (0-1)");
        }
        if (validResultHandler != null) validResultHandler.accept(new ModalFormResponse(t.equals("0")));
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private String button1 = "";
        private String button2 = "";
        private Consumer<ModalFormResponse> validResultHandler;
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

        public Builder button1(String text) {
            this.button1 = text;
            return this;
        }

        public Builder button2(String text) {
            this.button2 = text;
            return this;
        }

        public Builder validResultHandler(Consumer<ModalFormResponse> handler) {
            this.validResultHandler = handler;
            return this;
        }

        public Builder closedOrInvalidResultHandler(Runnable handler) {
            this.closedOrInvalidResultHandler = handler;
            return this;
        }

        public ModalForm build() {
            return new ModalForm(this);
        }
    }
}
