/*
 * Persisted note text with its own dirty flag, reached per exhibitor through the context:
 * getNoteForExhibitor returns the first stored note or creates an empty one and links it, and
 * setBody marks the note dirty when the body reference changes.
 */
package com.dranovio.attendee.models;

import com.dranovio.persistence.annotation.Column;
import com.dranovio.persistence.annotation.Table;

import java.util.List;

@Table(name = "Note")
public class Note extends HelperSQLObject {
    @Column(name = "body")
    public String body;
    @Column(name = "dirty")
    public boolean dirty;

    public Note(ManagedObjectContext currentContext) {
        super(currentContext);
        context = currentContext;
    }

    public static Note getNoteForExhibitor(ManagedObjectContext moContext, final Exhibitor exh) {
        List<Note> notes = moContext.findAllNotesForExibitor(exh);

        // With several notes stored, only the first returned by the context is used.
        if (notes.size() > 0) {
            return notes.get(0);
        } else {
            return createNewNote(moContext, exh);
        }
    }

    public static Note createNewNote(ManagedObjectContext moContext, final Exhibitor exh) {
        Note newNote = new Note(moContext);
        // On a new note body starts null, so setting "" counts as a change and sets dirty along
        // with the record flag.
        newNote.setBody("");
        newNote.setRecordDirty(true);
        moContext.addNotesToExhibitor(exh, newNote);

        return newNote;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String value) {
        // Compares references, not text: an equal string in a different String object still counts
        // as a change and marks the note dirty.
        if (body != value) {
            body = value;
            setDirty(true);
        }
    }

    public boolean getDirty() {
        return dirty;
    }

    public void setDirty(boolean value) {
        dirty = value;
        // Always marks the record dirty as well, even when value is false.
        setRecordDirty(true);
    }

}
