/*
 * Validation response: token is saved on success, message logged on failure.
 */
package com.sylenia.tripod.live.api.result;

public class ValidateTripodResult {
    public String message;
    public String token;
}
