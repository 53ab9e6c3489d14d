/* Stand-in for the maker's network library (com.sylenia.gdcmd), which cannot be had here: the type of a request. */
package com.sylenia.gdcmd.requests;

public interface DataRequestType {
}
