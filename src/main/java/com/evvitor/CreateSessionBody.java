/*
 * Carries the platform ID, source ID, time offset and full-API flag as public fields; the boxed
 * types let any of them be null.
 */
package com.evvitor;

class CreateSessionBody {
	public String platformId;
	public String sourceId;
	public Integer timeOffset;
	public Boolean isFullApi;

	public CreateSessionBody(String platformId, String sourceId, Integer timeOffset, Boolean isFullApi) {
		this.platformId = platformId;
		this.sourceId = sourceId;
		this.timeOffset = timeOffset;
		this.isFullApi = isFullApi;
	}
}
