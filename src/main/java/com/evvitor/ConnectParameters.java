package com.evvitor;

import java.util.function.Supplier;

/**
 * Immutable connection settings. Every constructor ends in the five-argument one, so its checks
 * hold for all instances: both IDs are non-blank and stored trimmed, the type is non-null, and the
 * parameter object for that type is present.
 */
public class ConnectParameters {
	private final String platformId;
	private final String sourceId;
	private final AuthenticationType authenticationType;
	private final BasicAuthenticationParameters basicAuthenticationParameters;
	private final JwtAuthenticationParameters jwtAuthenticationParameters;

	/**
	 * Enum for authentication types
	 */
	public enum AuthenticationType {
		JWT, BASIC
	}

	/**
	 * Parameters for basic authentication
	 */
	public static class BasicAuthenticationParameters {
		private final String username;
		private final String password;

		/**
		 * Constructor for basic authentication parameters
		 * 
		 * @param username Username for basic authentication
		 * @param password Password for basic authentication
		 */
		public BasicAuthenticationParameters(String username, String password) {
			// The username must be non-blank and is stored trimmed, e.g. " svc " becomes "svc".
			// The password is kept exactly as given; an empty password is accepted, and only null
			// is rejected.
			if (username == null || username.trim().isEmpty()) {
				throw new IllegalArgumentException("Username cannot be null or empty");
			}
			if (password == null) {
				throw new IllegalArgumentException("Password cannot be null");
			}
			this.username = username.trim();
			this.password = password;
		}

		/**
		 * Getter for username
		 * 
		 * @return Username
		 */
		public String getUsername() {
			return username;
		}

		/**
		 * Getter for password
		 * 
		 * @return Password
		 */
		public String getPassword() {
			return password;
		}

		@Override
		public String toString() {
			// The password is masked here, so only the username appears in the output.
			return "BasicAuthenticationParameters{" + "username='" + username + '\'' + ", password='[HIDDEN]'" + '}';
		}
	}

	/**
	 * Parameters for JWT authentication
	 */
	public static class JwtAuthenticationParameters {
		private final Supplier<String> jwtRequestCallback;
		private final String authenticationId;

		/**
		 * Constructor for JWT authentication parameters
		 * 
		 * @param jwtRequestCallback Supplier that returns the JWT token
		 * @param authenticationId   Authentication ID for JWT authentication
		 */
		public JwtAuthenticationParameters(Supplier<String> jwtRequestCallback, String authenticationId) {
			// The supplier is stored, not called. A fresh token is fetched on every getJwtToken
			// call, so what it returns is not checked until a request is built.
			if (jwtRequestCallback == null) {
				throw new IllegalArgumentException("JWT request callback cannot be null");
			}
			if (authenticationId == null || authenticationId.trim().isEmpty()) {
				throw new IllegalArgumentException("Authentication ID cannot be null or empty");
			}
			this.jwtRequestCallback = jwtRequestCallback;
			this.authenticationId = authenticationId.trim();
		}

		/**
		 * Getter for JWT token
		 * 
		 * @return JWT token
		 */
		public String getJwtToken() {
			// Calls the supplier each time. Whatever it returns, including null, reaches the
			// caller unchanged, and so does any exception it throws.
			return jwtRequestCallback.get();
		}

		/**
		 * Getter for authentication ID
		 * 
		 * @return Authentication ID
		 */
		public String getAuthenticationId() {
			return authenticationId;
		}

		@Override
		public String toString() {
			// Leaves out the supplier, so printing this object never triggers a token fetch.
			return "JwtAuthenticationParameters{" + "authenticationId='" + authenticationId + '\'' + '}';
		}
	}

	/**
	 * Constructor for basic authentication
	 * 
	 * @param platformId                  Platform ID
	 * @param sourceId                    Source ID
	 * @param basicAuthenticationParameter Basic authentication parameters
	 */
	public ConnectParameters(String platformId, String sourceId, BasicAuthenticationParameters basicAuthenticationParameter) {
		// The JWT slot is null, so getJwtAuthenticationParameters returns null for instances built
		// this way.
		this(platformId, sourceId, AuthenticationType.BASIC, basicAuthenticationParameter, null);
	}

	/**
	 * Constructor for JWT authentication
	 * 
	 * @param platformId                  Platform ID
	 * @param sourceId                    Source ID
	 * @param jwtAuthenticationParameter  JWT authentication parameters
	 */
	public ConnectParameters(String platformId, String sourceId, JwtAuthenticationParameters jwtAuthenticationParameter) {
		this(platformId, sourceId, AuthenticationType.JWT, null, jwtAuthenticationParameter);
	}

	/**
	 * Constructor for all cases
	 * 
	 * @param platformId                  Platform ID
	 * @param sourceId                    Source ID
	 * @param authenticationType          The type of authentication to use
	 * @param basicAuthenticationParameter Basic authentication parameters
	 * @param jwtAuthenticationParameter  JWT authentication parameters
	 */
	public ConnectParameters(
		String platformId, 
		String sourceId, 
		AuthenticationType authenticationType,
		BasicAuthenticationParameters basicAuthenticationParameter,
		JwtAuthenticationParameters jwtAuthenticationParameter
	) {
		// All checks run before any field is set. Whitespace-only IDs count as empty.
		if (platformId == null || platformId.trim().isEmpty()) {
			throw new IllegalArgumentException("Platform ID cannot be null or empty");
		}
		if (sourceId == null || sourceId.trim().isEmpty()) {
			throw new IllegalArgumentException("Source ID cannot be null or empty");
		}
		if (authenticationType == null) {
			throw new IllegalArgumentException("Authentication type cannot be null");
		}
		// Only the parameter object for the chosen type is required. The other one may also be
		// passed and is kept, which is why the has...Authentication methods test the type as well
		// as null.
		if (authenticationType == AuthenticationType.BASIC && basicAuthenticationParameter == null) {
			throw new IllegalArgumentException("Basic authentication parameters are required when authentication type is BASIC");
		}
		if (authenticationType == AuthenticationType.JWT && jwtAuthenticationParameter == null) {
			throw new IllegalArgumentException("JWT authentication parameters are required when authentication type is JWT");
		}
		this.platformId = platformId.trim();
		this.sourceId = sourceId.trim();
		this.authenticationType = authenticationType;
		this.basicAuthenticationParameters = basicAuthenticationParameter;
		this.jwtAuthenticationParameters = jwtAuthenticationParameter;
	}

	/**
	 * Getter for Platform ID
	 * 
	 * @return Platform ID
	 */
	public String getPlatformId() {
		return platformId;
	}

	/**
	 * Getter for Source ID
	 * 
	 * @return Source ID
	 */
	public String getSourceId() {
		return sourceId;
	}

	/**
	 * Getter for Authentication Type
	 * 
	 * @return Authentication type
	 */
	public AuthenticationType getAuthenticationType() {
		return authenticationType;
	}

	/**
	 * Getter for Basic Authentication Parameters
	 * 
	 * @return Basic authentication parameters, or null if not using BASIC auth
	 */
	public BasicAuthenticationParameters getBasicAuthenticationParameters() {
		return basicAuthenticationParameters;
	}

	/**
	 * Getter for JWT Authentication Parameters
	 * 
	 * @return JWT authentication parameters, or null if not using JWT auth
	 */
	public JwtAuthenticationParameters getJwtAuthenticationParameters() {
		return jwtAuthenticationParameters;
	}

	/**
	 * Checks if this configuration uses basic authentication
	 * 
	 * @return true if using basic authentication, false otherwise
	 */
	public boolean hasBasicAuthentication() {
		// Also checks the type, because the five-argument constructor may store basic parameters
		// alongside a JWT type.
		return authenticationType == AuthenticationType.BASIC && basicAuthenticationParameters != null;
	}

	/**
	 * Checks if this configuration uses JWT authentication
	 * 
	 * @return true if using JWT authentication, false otherwise
	 */
	public boolean hasJwtAuthentication() {
		return authenticationType == AuthenticationType.JWT && jwtAuthenticationParameters != null;
	}

	@Override
	public String toString() {
		return "ConnectParameters{" +
				"platformId='" + platformId + '\'' +
				", sourceId='" + sourceId + '\'' +
				", authenticationType=" + authenticationType +
				", basicAuthenticationParameters=" + basicAuthenticationParameters +
				", jwtAuthenticationParameters=" + jwtAuthenticationParameters +
				'}';
	}

	/**
	 * The nested parameter classes do not override equals. Two instances therefore match only when
	 * they hold the same parameter objects, not merely equal credentials.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ConnectParameters that = (ConnectParameters) o;
		
		if (!platformId.equals(that.platformId)) return false;
		if (!sourceId.equals(that.sourceId)) return false;
		if (authenticationType != that.authenticationType) return false;
		if (basicAuthenticationParameters != null ? !basicAuthenticationParameters.equals(that.basicAuthenticationParameters) : that.basicAuthenticationParameters != null)
			return false;
		return jwtAuthenticationParameters != null ? jwtAuthenticationParameters.equals(that.jwtAuthenticationParameters) : that.jwtAuthenticationParameters == null;
	}

	@Override
	public int hashCode() {
		// Combines the same fields that equals compares, using 31 as the multiplier. Null
		// parameter objects contribute 0, which keeps this consistent with equals.
		int result = platformId.hashCode();
		result = 31 * result + sourceId.hashCode();
		result = 31 * result + authenticationType.hashCode();
		result = 31 * result + (basicAuthenticationParameters != null ? basicAuthenticationParameters.hashCode() : 0);
		result = 31 * result + (jwtAuthenticationParameters != null ? jwtAuthenticationParameters.hashCode() : 0);
		return result;
	}
}
