/*
 * Holds the outcome of deleting one or more notifications, split into entries that succeeded and
 * entries that failed. Each entry is keyed by notification ID and correlation ID, and a failed
 * entry also carries a reason.
 */
package com.evvitor;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.List;

public class DeleteNotificationResponse {

	@JsonProperty("success")
	public List<DeleteResult> success;

	@JsonProperty("failed")
	public List<FailedDeleteResult> failed;

	/**
	 * Renders the whole object as indented JSON, building a fresh ObjectMapper on each call. If
	 * serialization throws, it returns a short fallback text with the exception message instead of
	 * propagating the error.
	 */
	@Override
	public String toString() {
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.enable(SerializationFeature.INDENT_OUTPUT);
			return mapper.writeValueAsString(this);
		} catch (Exception e) {
			return "DeleteNotificationResponse{" +
					"error serializing to JSON: " + e.getMessage() +
					'}';
		}
	}

	static public class DeleteResult {
		@JsonProperty("notificationId")
		public String notificationId;

		@JsonProperty("correlationId")
		public String correlationId;
	}

	/**
	 * Has the same fields as DeleteResult, plus the reason text for the failure.
	 */
	static public class FailedDeleteResult {
		@JsonProperty("notificationId")
		public String notificationId;

		@JsonProperty("correlationId")
		public String correlationId;

		@JsonProperty("reason")
		public String reason;
	}
}
