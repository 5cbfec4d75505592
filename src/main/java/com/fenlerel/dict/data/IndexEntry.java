package com.fenlerel.dict.data;

/**
 * One record of a dictionary's word index: the headword, the data block that holds its article and
 * its place in that block.
 */
public class IndexEntry {
    public String word;
    public int block;
    /**
     * The article's place among the block's headwords and articles.
     */
    public int ordinal;
}
