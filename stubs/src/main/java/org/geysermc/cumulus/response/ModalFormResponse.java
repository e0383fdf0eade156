// Stand-in for Cumulus' org.geysermc.cumulus.response.ModalFormResponse: which of the two
// buttons was pressed.
package org.geysermc.cumulus.response;

public final class ModalFormResponse {
    private final boolean firstOption;

    public ModalFormResponse(boolean firstOption) {
        this.firstOption = firstOption;
    }

    /** True for button1, false for button2. */
    public boolean isFirstOption() {
        return firstOption;
    }
}
