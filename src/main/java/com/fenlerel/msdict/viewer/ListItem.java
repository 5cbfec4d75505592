package com.fenlerel.msdict.viewer;

/**
 * A row of the navigation drawer.
 */
public interface ListItem {
    /**
     * A drawer row is either an item or a header.
     */
    enum Type { TYPE_ITEM, TYPE_HEADER }

    String getLabel();

    int getId();

    Type getType();
}
