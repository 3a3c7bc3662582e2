/*
 * Holds the result of creating a session as Jackson binds it: the session, org, user, platform and
 * source IDs, the entitlement groups with their topics, and the MQTT connection properties. Each
 * field maps to the JSON key named in its @JsonProperty.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

class CreateSessionResponse {
	@JsonProperty("sessionId")
	public String sessionId;

	@JsonProperty("orgId")
	public String orgId;

	@JsonProperty("userId")
	public String userId;

	@JsonProperty("platformId")
	public String platformId;

	@JsonProperty("sourceId")
	public String sourceId;

	@JsonProperty("groups")
	public List<EntitlementGroupWithTopic> groups;

	@JsonProperty("mqtt")
	public MqttProperties mqtt;

	public CreateSessionResponse() {
		// Default constructor for Jackson
	}

	@Override
	public String toString() {
		// The groups list and the mqtt object print through their own toString, and either one
		// prints as null when it is absent.
		return "CreateSessionResponse{" +
				"sessionId='" + sessionId + '\'' +
				", orgId='" + orgId + '\'' +
				", userId='" + userId + '\'' +
				", platformId='" + platformId + '\'' +
				", sourceId='" + sourceId + '\'' +
				", groups=" + groups +
				", mqtt=" + mqtt +
				'}';
	}

}
