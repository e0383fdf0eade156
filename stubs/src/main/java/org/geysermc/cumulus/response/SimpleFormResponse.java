// Stand-in for Cumulus' org.geysermc.cumulus.response.SimpleFormResponse: which button was
// pressed.
package org.geysermc.cumulus.response;

public final class SimpleFormResponse {
    private final int clickedButtonId;

    public SimpleFormResponse(int clickedButtonId) {
        this.clickedButtonId = clickedButtonId;
    }

    /** The pressed button, counted from 0 in the order the buttons were added. */
    public int getClickedButtonId() {
        return clickedButtonId;
    }
}
