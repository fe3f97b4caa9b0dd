/*
 * Lets a note dialog read the current note and write back the edited one.
 */
package com.valdaZa.goblockkingdomCAR.fragment.note;

/**
 * The owner of a note that InputNoteDialog edits.
 */
public interface InputCallback {

    String getNote();

    void setNote(String note);
}
