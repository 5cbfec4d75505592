/*
 * Separator row for the drawer list: it stores a label and id and always reports the header type,
 * which DrawerAdapter draws as an inert row.
 */
package com.fenlerel.msdict.viewer;

public class HeaderItem implements ListItem {

    String label;
    int id;

    public HeaderItem(String label, int id){
        this.label = label;
        this.id = id;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Type getType() {
        return Type.TYPE_HEADER;
    }
}
