package com.fenlerel.msdict.viewer;

/**
 * A drawer row holding its label, a start and the drawer id.
 */
public class ListEntry implements ListItem {
    int start, id;
    String text;
    
    public ListEntry(String text, int start, int id) {
        this.text = text;
        this.start = start;
        this.id = id;
    }

    @Override
    public String getLabel() {
        return text;
    }
    
    @Override
    public int getId() {
        return id;
    }
    
    @Override
    public ListItem.Type getType() {
        return ListItem.Type.TYPE_ITEM;
    }
}
