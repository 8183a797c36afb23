/*
 * Describes an entity that carries main and private notes together with the state used to edit
 * them: earlier values, change and not-applicable flags, an edit-mode flag, a templates list, and
 * a dirty-update SQL builder keyed by type and header id.
 */
package com.bradetia.IServiceBridge.data.entity;

import java.util.Vector;

public interface IEntityNotes {
    public int getType();

    public long getID();

    public String getMainNotes();

    public String getPrivateNotes();

    public void setPrivateNotes(String e, boolean userChanged);

    public void setMainNotes(String e, boolean userChanged);

    //below methods helps to manage Notes of the entity
    public void SetDirtyUpdate(int idx);

    public String getDirtyUpdateSQL(int type, long hid);

    public void setTemplatesList(Vector templates);

    public Vector getTemplatesList();

    public boolean isMainNotesNA();

    public boolean isPrivateNotesNA();

    public boolean isMainNotesChanged();

    public boolean isPrivateNotesChanged();

    public void set_mainNotes_old(String e);

    public void set_privateNotes_old(String e);

    public String get_mainNotes_old();

    public String get_privateNotes_old();

    public void inNotesEditMode(boolean i);

    public boolean inNotesEditMode();

    public void notesModified(boolean i);

    public boolean notesModified();
}
