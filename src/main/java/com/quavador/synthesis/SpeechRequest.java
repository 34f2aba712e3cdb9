/*
 * Holds one synthesis request on top of SpeechParams: a priority, plus abstract text and streaming
 * accessors that subclasses implement.
 */
package com.quavador.synthesis;

import com.quavador.speech.SpeechParams;

public abstract class SpeechRequest extends SpeechParams {
    /**
     * Defaults to 3; it is passed to session.configure on the first start.
     */
    private int priority = 3;

    public SpeechRequest() {
        super();
        // New requests start disabled, and SpeechSynthesizer copies getEnabled to the session on
        // each start.
        setEnabled(false);
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }

    public final int getPriority() {
        return priority;
    }


    public abstract void setText(String mText);

    public abstract String getText();

    public abstract boolean isStreamed();
}
