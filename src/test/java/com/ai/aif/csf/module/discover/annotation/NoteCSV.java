package com.ai.aif.csf.module.discover.annotation;

// No interface and no @Center: named after the class, center from csf.xml.
public class NoteCSV {

    /**
     * Found as crm_NoteCSV_note, or as note_note under NoteOnly.
     */
    public void note(String text) {
    }
}
