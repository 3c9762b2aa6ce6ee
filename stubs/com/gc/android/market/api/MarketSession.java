package com.gc.android.market.api;

import com.gc.android.market.api.model.Market;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Play market API's session (the market server is not here). flush answers each
 * appended request from the listings the host side publishes: those whose package name contains
 * the query, newest published first, from the start index, at most the entries count.
 */
public class MarketSession {
	public interface Callback<T> {
		void onResult(Market.ResponseContext context, T response);
	}

	private static final List<Market.App> s_Listings = new ArrayList<Market.App>();

	private final Market.RequestContext context = new Market.RequestContext();
	private final List<Market.AppsRequest> requests = new ArrayList<Market.AppsRequest>();
	private final List<Callback<Market.AppsResponse>> callbacks = new ArrayList<Callback<Market.AppsResponse>>();
	private String authSubToken = null;

	/** The host side lists a version of a package on the market; later ones are newer. */
	public static synchronized void publish(String packageName, String version) {
		s_Listings.add(0, new Market.App(packageName, version));
	}

	public static synchronized void unpublishAll() {
		s_Listings.clear();
	}

	public Market.RequestContext getContext() {
		return context;
	}

	public void setAuthSubToken(String authSubToken) {
		this.authSubToken = authSubToken;
	}

	public void append(Market.AppsRequest request, Callback<Market.AppsResponse> callback) {
		requests.add(request);
		callbacks.add(callback);
	}

	public void flush() {
		for (int i = 0; i < requests.size(); ++i) {
			Market.AppsRequest request = requests.get(i);
			List<Market.App> found = new ArrayList<Market.App>();
			synchronized (MarketSession.class) {
				for (Market.App app : s_Listings) {
					if (app.getPackageName().contains(request.getQuery()))
						found.add(app);
				}
			}
			int from = (int) Math.min(request.getStartIndex(), found.size());
			int to = Math.min(from + request.getEntriesCount(), found.size());
			callbacks.get(i).onResult(new Market.ResponseContext(), new Market.AppsResponse(found.subList(from, to)));
		}
		requests.clear();
		callbacks.clear();
	}
}
