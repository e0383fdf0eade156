// Stand-in for Cumulus' org.geysermc.cumulus.component.ButtonComponent: a simple form's button,
// its text and an optional image.
package org.geysermc.cumulus.component;

import org.geysermc.cumulus.util.FormImage;

public final class ButtonComponent {
    private final String text;
    private final FormImage image;

    private ButtonComponent(String text, FormImage image) {
        this.text = text;
        this.image = image;
    }

    public static ButtonComponent of(String text) {
        return new ButtonComponent(text, null);
    }

    public static ButtonComponent of(String text, FormImage image) {
        return new ButtonComponent(text, image);
    }

    public String text() {
        return text;
    }

    /** The image, or null. */
    public FormImage image() {
        return image;
    }
}
