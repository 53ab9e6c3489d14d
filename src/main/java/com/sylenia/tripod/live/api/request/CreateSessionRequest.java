/*
 * CREATE_SESSION data: TripodBuilder puts the first three fields in the URL query, the token in a
 * header, requestData in the body.
 */
package com.sylenia.tripod.live.api.request;

import com.sylenia.gdcmd.requests.AbstractDataRequest;
import com.sylenia.tripod.model.DeviceDetails;

public class CreateSessionRequest extends AbstractDataRequest {
    public String uniqueId;
    public String packageName;
    public String envId;
    public String deviceAccessToken;
    public DeviceDetails requestData;
}
