package com.privenex.typingcontrol.ui.listDialog;

/**
 * A row of DefaultListDialog. An entry without an id is a section header.
 */
public class Entry {
    private String mId;
    private String mTitle;

    public Entry(String title) {
        this(null, title);
    }

    public Entry(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
