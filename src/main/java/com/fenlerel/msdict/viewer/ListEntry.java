package com.fenlerel.msdict.viewer;

/**
 * A drawer row holding its label, a start and the drawer id (the third constructor argument).
 */
public class ListEntry implements ListItem {
    int start, length;
    String text;
    
    public ListEntry(String text, int start, int length) {
        this.text = text;
        this.start = start;
        this.length = length;
    }

    @Override
    public String getLabel() {
        return text;
    }
    
    @Override
    public int getId() {
        return length;
    }
    
    @Override
    public ListItem.Type getType() {
        return ListItem.Type.TYPE_ITEM;
    }
}
