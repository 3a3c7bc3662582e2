package com.evvitor;

import java.io.IOException;

import okhttp3.Response;

/**
 * Interface for Cloud Notification HTTP service
 *
 */
interface HTTPRequest {

	/**
	 * @param partialPath Single part URL for the service
	 * @param requestBody Object containing the API request body
	 * @return HTTP response
	 * @throws IOException
	 */
	Response get(String partialPath, Object requestBody) throws IOException;

	/**
	 * @param partialPath Single part URL for the service
	 * @param requestBody Object containing the API request body
	 * @return HTTP response
	 * @throws IOException
	 */
	Response post(String partialPath, Object requestBody) throws IOException;

	/**
	 * @param partialPath Single part URL for the service
	 * @param requestBody Object containing the API request body
	 * @return HTTP response
	 * @throws IOException
	 */
	Response put(String partialPath, Object requestBody) throws IOException;

	/**
	 * @param partialPath Single part URL for the service
	 * @param requestBody Object containing the API request body
	 * @return HTTP response
	 * @throws IOException
	 */
	Response delete(String partialPath, Object requestBody) throws IOException;

	/**
	 * @param partialPath Single part URL for the service
	 * @param requestBody Object containing the API request body
	 * @return HTTP response
	 * @throws IOException
	 */
	Response patch(String partialPath, Object requestBody) throws IOException;
}
