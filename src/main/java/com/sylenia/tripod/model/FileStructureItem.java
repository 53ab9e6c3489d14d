/*
 * Plain record of one file-system entry, with itemType holding "dir" or "file".
 */
package com.sylenia.tripod.model;

public class FileStructureItem {

    public static final String ITEM_TYPE_DIR = "dir";
    public static final String ITEM_TYPE_FILE = "file";
    public String name;
    public long lastModified;
    public long length;
    public String fullPath;
    public String itemType;
    public String mimeType;

    /**
     * The match ignores case, so "DIR" counts; a null itemType gives false.
     */
    public boolean isDirectory(){
        return itemType != null && itemType.equalsIgnoreCase(ITEM_TYPE_DIR);
    }
}
