package com.elvitec.remotetvs.struct;

import android.content.Context;

import com.elvitec.remotetvs.R;

/**
 * A room a TV can be placed in. The rooms the app starts with have no name of their own: their
 * name comes from R.array.rooms by id, in the user's language. Deleted rooms stay stored, not
 * active, so TVs placed in them keep their room's name.
 */
public class str_room {
    private final int id;
    private final String name;
    private boolean active = true;

    public str_room(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getNameLocalize(Context context) {
        if (name != null) return name;
        String[] names = context.getResources().getStringArray(R.array.rooms);
        return id >= 1 && id <= names.length ? names[id - 1] : "";
    }
}
