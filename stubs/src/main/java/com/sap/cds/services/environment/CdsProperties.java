// Stand-in for the service runtime, which cannot be had here: the runtime's configuration tree ("cds.*" settings) with its defaults.
package com.sap.cds.services.environment;

/**
 * Each getter chain matches a flat setting key: {@code cds.odataV4.endpoint.path} is
 * {@code getOdataV4().getEndpoint().getPath()}.
 */
public class CdsProperties {

	private ODataV4 odataV4 = new ODataV4();
	private ODataX4 odataX4 = new ODataX4();
	private Servlet indexPage = new Servlet("/", true);
	private Query query = new Query();
	private Drafts drafts = new Drafts();
	private Security security = new Security();

	public ODataV4 getOdataV4() {
		return odataV4;
	}

	public ODataX4 getOdataX4() {
		return odataX4;
	}

	/** The runtime's own index page. */
	public Servlet getIndexPage() {
		return indexPage;
	}

	public Query getQuery() {
		return query;
	}

	public Drafts getDrafts() {
		return drafts;
	}

	public Security getSecurity() {
		return security;
	}

	/** A servlet endpoint: where it is served and whether it is served at all. */
	public static class Servlet {
		private String path;
		private boolean enabled;

		public Servlet(String path, boolean enabled) {
			this.path = path;
			this.enabled = enabled;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public static class ODataV4 {
		private Servlet endpoint = new Servlet("/odata/v4", true);
		private Servlet indexPage = new Servlet("/", false);
		/** "odata-strict" fails on a $search the OData grammar rejects; "odata-lenient" and "pass-through" pass it on as text. */
		private String searchMode = "odata-lenient";
		private Apply apply = new Apply();
		private Batch batch = new Batch();
		private Serializer serializer = new Serializer();

		public Servlet getEndpoint() {
			return endpoint;
		}

		public Servlet getIndexPage() {
			return indexPage;
		}

		public String getSearchMode() {
			return searchMode;
		}

		public void setSearchMode(String searchMode) {
			this.searchMode = searchMode;
		}

		public Apply getApply() {
			return apply;
		}

		public Batch getBatch() {
			return batch;
		}

		public Serializer getSerializer() {
			return serializer;
		}
	}

	public static class ODataX4 {
		private Servlet endpoint = new Servlet("/odata/x4", true);

		public Servlet getEndpoint() {
			return endpoint;
		}
	}

	public static class Apply {
		private Enabled transformations = new Enabled(true);

		public Enabled getTransformations() {
			return transformations;
		}
	}

	public static class Enabled {
		private boolean enabled;

		public Enabled(boolean enabled) {
			this.enabled = enabled;
		}

		public boolean isEnabled() {
			return enabled;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public static class Batch {
		/** Negative: no limit. */
		private long maxRequests = -1;

		public long getMaxRequests() {
			return maxRequests;
		}

		public void setMaxRequests(long maxRequests) {
			this.maxRequests = maxRequests;
		}
	}

	public static class Serializer extends Enabled {
		public Serializer() {
			super(false);
		}
	}

	public static class Query {
		private Limit limit = new Limit();

		public Limit getLimit() {
			return limit;
		}
	}

	/** Page sizes of collection reads; 0 or less means no limit. */
	public static class Limit {
		private int defaultValue = 0;
		private int max = 0;

		/** The page size when the client gives no $top. */
		public int getDefault() {
			return defaultValue;
		}

		public void setDefault(int defaultValue) {
			this.defaultValue = defaultValue;
		}

		/** The largest page size, whatever $top asks for. */
		public int getMax() {
			return max;
		}

		public void setMax(int max) {
			this.max = max;
		}
	}

	public static class Drafts {
		/** Whether a POST on a draft-enabled entity creates an active entity; null decides by annotation. */
		private Boolean postActive;

		public Boolean getPostActive() {
			return postActive;
		}

		public void setPostActive(Boolean postActive) {
			this.postActive = postActive;
		}
	}

	public static class Security {
		private Authentication authentication = new Authentication();

		public Authentication getAuthentication() {
			return authentication;
		}
	}

	public static class Authentication {
		private boolean authenticateMetadataEndpoints = true;

		public boolean isAuthenticateMetadataEndpoints() {
			return authenticateMetadataEndpoints;
		}

		public void setAuthenticateMetadataEndpoints(boolean authenticateMetadataEndpoints) {
			this.authenticateMetadataEndpoints = authenticateMetadataEndpoints;
		}
	}

}
