/* Stand-in for the maker's network library (com.sylenia.gdcmd), which cannot be had here: what a request tells its caller, on the main thread. */
package com.sylenia.gdcmd.builders;

import com.sylenia.gdcmd.result.DataResult;

public interface OnRequestListener {
    <T> void onRequestStart();

    /** The server answered and its body parsed: successful for 2xx, not for a refusal. */
    <T> void onRequestResult(DataResult<T> result);

    /** The server answered but its body did not parse. */
    <T> void onRequestFail(DataResult<T> result);

    /** The server could not be reached. */
    <T> void onRequestFail(String message);
}
