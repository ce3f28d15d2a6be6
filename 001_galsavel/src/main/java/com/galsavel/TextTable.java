package com.galsavel;

public abstract interface TextTable {
    /**
     * Two string tables, each left to be filled in elsewhere.
     */
    public static final String[][] texts=new String[2][];
}
