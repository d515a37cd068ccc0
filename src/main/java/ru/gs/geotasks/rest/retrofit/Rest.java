/*
 * Builds two Retrofit 1 clients for the same server endpoint. The first, emptyRequest, has an
 * interceptor that adds nothing and is used for the token refresh call. The second, issues, has an
 * interceptor that adds an Accept-Language header and the account's token as a query parameter.
 * Before adding the token, an expired one is renewed by refreshToken on a separate thread that the
 * caller joins. A 401 response on issues triggers another refresh through CustomErrorHandler, and
 * a 401 from the refresh itself clears app state and opens the tour screen. Static fields
 * initialize top to bottom, so issuesAdapter is built before issues is created from it.
 */
package ru.gs.geotasks.rest.retrofit;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.ServerFactory;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.utils.dialogs.ErrorDialogs;
import ru.gs.geotasks.utils.exceptions.Exc;
import ru.gs.geotasks.welcome.TourActivity;

public class Rest
{
	/**
	 * This builder is shared and public. The next statement sets its interceptor in place, so any
	 * later build from this builder also carries the empty interceptor.
	 */
	public static RestAdapter.Builder requestBuilder = new RestAdapter.Builder()
			.setEndpoint(ServerFactory.getFullServerUrl()).setLogLevel(RestAdapter.LogLevel.BASIC);
	public static IssuesService emptyRequest = requestBuilder.setRequestInterceptor(new EmptyRequestInterceptor()).build().create(IssuesService.class);

	public static class EmptyRequestInterceptor implements RequestInterceptor
	{
		@Override
		public void intercept(RequestFacade request)
		{
		}
	}

	private static OkClient getClient()
	{
		OkHttpClient client = new OkHttpClient();
		client.setFollowRedirects(true);
		return new OkClient(client);
	}

	private static RestAdapter issuesAdapter = new RestAdapter.Builder()
			.setClient(getClient())
			.setEndpoint(ServerFactory.getFullServerUrl())
			.setRequestInterceptor(new RequestInterceptor()
			{
				@Override
				public void intercept(RequestFacade request)
				{
					request.addHeader("Accept-Language",
							String.format("%s;q=1",
									MyApp.getInstance().getResources().getConfiguration().locale.getLanguage()));
					if (MyApp.getAccount() != null)
					{
						// The refresh is joined before the token is read, so the query parameter
						// below carries the renewed value. The account is checked again because
						// the refresh path can change it.
						if (MyApp.getAccount().tokenExpired()) callRefreshToken();
						if (MyApp.getAccount() != null && MyApp.getAccount().getToken() != null)
						{
							request.addQueryParam("token", MyApp.getAccount().getToken());
						}
					}
				}
			})
			.setErrorHandler(new CustomErrorHandler())
			.setLogLevel(RestAdapter.LogLevel.HEADERS)
			.build();

	// Refreshes the token on a separate thread and waits for it to finish
	private static void callRefreshToken()
	{
		CallerThread th = new CallerThread();
		th.start();
		try
		{
			// If the wait is interrupted, the stack trace is printed and the request goes on
			// without any guarantee that the token was refreshed.
			th.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		Log.i("th go", "it work");
	}

	static class CallerThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				refreshToken();
			}
			catch (Exception e)
			{
				ErrorDialogs.showDialog(e);
			}
		}
	}

	public static void refreshToken()
	{
		Log.i("UPDATE_TOKEN", "token updating started");
		if (MyApp.getAccount().refreshToken != null) try
		{
			JAuthTokenData jdata = emptyRequest.refreshToken(MyApp.getAccount().refreshToken);
			if (jdata != null)
			{
				fillAppAccount(jdata.token, jdata.refreshToken, jdata.ttl);
			}
		}
		catch (RetrofitError error)
		{
			// Only a 401 logs the user out. Errors without a response, such as network failures,
			// are only logged.
			if (checkErrorForAuthProblems(error)) unAuthorizedAction();
			Log.e("Rest", Exc.format(error).getParsedError());
		}
	}

	private static void unAuthorizedAction()
	{
		Context context = MyApp.getInstance().getApplicationContext();
		MyApp.clearAppState(context);
		context.startActivity(TourActivity.getIntentForUnauthorized(context));
	}

	private static boolean checkErrorForAuthProblems(RetrofitError error)
	{
		Response response = error.getResponse();
		return response != null && response.getStatus() == 401;
	}

	private static void fillAppAccount(String token, String refreshToken, int ttl)
	{
		if (MyApp.getAccount() != null)
		{
			MyApp.getAccount().token = token;
			MyApp.getAccount().refreshToken = refreshToken;
			MyApp.getAccount().ttl = ttl;
			MyApp.getAccount().tokenUpdateDate = System.currentTimeMillis();
			MyApp.getAccount().save();
		}
	}

	private static class CustomErrorHandler implements ErrorHandler
	{
		@Override
		public Throwable handleError(RetrofitError cause)
		{
			// The refresh runs synchronously on the calling thread. The original error is returned
			// unchanged, so the failed call still fails and is not retried here.
			if (checkErrorForAuthProblems(cause) && MyApp.getAccount() != null)
				refreshToken();
			return cause;
		}
	}

	public static IssuesService issues = issuesAdapter.create(IssuesService.class);
}
