/*
 * Byte codes that select whether the searcher reports unused, used or all classes.
 */
package aries.control.util;

import aries.annotaion.ClientDef;

@ClientDef
public class ClassFromDirectoryOrFileSearchTypeDef {
    public static final byte SEARCH_ONLY_UNUSED = 1;
    public static final byte SEARCH_ONLY_USED = 2;
    public static final byte SEARCH_ALL = 3;
}
