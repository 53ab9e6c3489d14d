/* Stand-in for the maker's network library (com.sylenia.gdcmd), which cannot be had here: a server's answer, parsed. */
package com.sylenia.gdcmd.result;

public class DataResult<T> {
    public boolean successful;
    public T entity;
}
