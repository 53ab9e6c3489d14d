/* Stand-in for the maker's network library (com.sylenia.gdcmd), which cannot be had here: a request that its builder fills in and posts. */
package com.sylenia.gdcmd.requests;

import com.sylenia.gdcmd.builders.BaseBuilder;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

public abstract class AbstractDataRequest {
    public DataRequestType requestType;
    public BaseBuilder requestDelegate;
    public String URL;
    public RequestBody requestBody;
    public Map<String, String> headers = new HashMap<>();
}
