// Stand-in for Cumulus' org.geysermc.cumulus.util.FormImage: a button image, given by URL.
package org.geysermc.cumulus.util;

public final class FormImage {
    /**
     * Only URL exists here; Cumulus' FormImage.Type also has PATH.
     */
    public enum Type {
        URL
    }

    private final Type type;
    private final String data;

    private FormImage(Type type, String data) {
        this.type = type;
        this.data = data;
    }

    public static FormImage of(Type type, String data) {
        return new FormImage(type, data);
    }

    public Type type() {
        return type;
    }

    public String data() {
        return data;
    }
}
