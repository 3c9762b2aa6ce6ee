/*
 * Builder setters write into the one request that build returns, so setting a field after build
 * still changes that request.
 */
package com.gc.android.market.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play market API's message types (the market server is not here), with the
 * members AndroidCheckVersion uses.
 */
public final class Market {
	public static final class RequestContext {
		private String androidId = "";

		public RequestContext setAndroidId(String androidId) {
			this.androidId = androidId;
			return this;
		}
	}

	public static final class ResponseContext {
	}

	public static final class App {
		private final String packageName;
		private final String version;

		public App(String packageName, String version) {
			this.packageName = packageName;
			this.version = version;
		}

		public String getPackageName() {
			return packageName;
		}

		public String getVersion() {
			return version;
		}
	}

	public static final class AppsRequest {
		public enum OrderType { NEWEST }

		private String query = "";
		private long startIndex = 0;
		private int entriesCount = 10;
		/**
		 * Order type and extended info are only stored; the session never reads them.
		 */
		private OrderType orderType = OrderType.NEWEST;
		private boolean withExtendedInfo = false;

		public static Builder newBuilder() {
			return new Builder();
		}

		public String getQuery() {
			return query;
		}

		public long getStartIndex() {
			return startIndex;
		}

		public int getEntriesCount() {
			return entriesCount;
		}

		public static final class Builder {
			private final AppsRequest request = new AppsRequest();

			public Builder setQuery(String query) {
				request.query = query;
				return this;
			}

			public Builder setStartIndex(long startIndex) {
				request.startIndex = startIndex;
				return this;
			}

			public Builder setEntriesCount(int entriesCount) {
				request.entriesCount = entriesCount;
				return this;
			}

			public Builder setOrderType(OrderType orderType) {
				request.orderType = orderType;
				return this;
			}

			public Builder setWithExtendedInfo(boolean withExtendedInfo) {
				request.withExtendedInfo = withExtendedInfo;
				return this;
			}

			public AppsRequest build() {
				return request;
			}
		}
	}

	public static final class AppsResponse {
		private final List<App> apps;

		public AppsResponse(List<App> apps) {
			this.apps = new ArrayList<App>(apps);
		}

		public int getAppCount() {
			return apps.size();
		}

		public App getApp(int index) {
			return apps.get(index);
		}
	}
}
