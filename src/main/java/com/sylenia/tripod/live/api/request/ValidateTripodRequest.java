/*
 * VALIDATE_TRIPOD_LIVE request; TripodBuilder posts requestData serialized as JSON.
 */
package com.sylenia.tripod.live.api.request;

import com.sylenia.gdcmd.requests.AbstractDataRequest;
import com.sylenia.tripod.live.model.TripodValidity;

public class ValidateTripodRequest extends AbstractDataRequest {
    public TripodValidity requestData;
}
