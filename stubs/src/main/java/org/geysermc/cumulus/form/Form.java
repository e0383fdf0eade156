// Stand-in for Cumulus' org.geysermc.cumulus.form.Form: the type FloodgateApi.sendForm takes.
// Its members are the stand-in server's side (standin.StandInForms): it prints a form sent to a
// Bedrock player and answers it for the `NAME form ...` console lines.
package org.geysermc.cumulus.form;

import java.util.List;

public interface Form {
    String title();

    /** The text under the title; empty for a custom form. */
    String content();

    /** The buttons or components, one printed line each, numbered from 0. */
    List<String> lines();

    /**
     * Answers the form as the Bedrock client would: a button number for a simple or modal form,
     * `V1|V2|…` for a custom form. A valid answer goes to the valid result handler; an answer that
     * does not fit the form goes to the closed-or-invalid handler and throws
     * IllegalArgumentException saying why.
     */
    void answer(String text);
}
