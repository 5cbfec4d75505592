package com.fenlerel.msdict.viewer;

/**
 * A plain list item holding its text and a start/length pair; getLength reports the stored length,
 * not the text's length.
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
    public String getText() {
        return text;
    }
    
    @Override
    public int getLength() {
        return length;
    }
    
    @Override
    public ListItem.Type getType() {
        return ListItem.Type.TYPE_ITEM;
    }
}
