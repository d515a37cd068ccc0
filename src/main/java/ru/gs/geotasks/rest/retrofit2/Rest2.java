/*
 * Sets up two Retrofit 2 services over OkHttp with RxJava and Gson support; both send an
 * Accept-Language header and log at BASIC level. apiService also attaches the account's token as a
 * query parameter. An expired token is refreshed first, and a 401 reply to a token that has not
 * yet expired triggers one refresh and one retry. Refreshes go through apiServiceWithoutToken,
 * whose interceptor adds no token, so a refresh call never re-enters the token logic. When the
 * refresh itself answers 401, app state is cleared, the tour screen opens and the request is sent
 * without a token.
 */
package ru.gs.geotasks.rest.retrofit2;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.gs.geotasks.MyApp;
import ru.gs.geotasks.rest.ServerFactory;
import ru.gs.geotasks.rest.receive.JAuthTokenData;
import ru.gs.geotasks.welcome.TourActivity;

public class Rest2
{

	public static RestApiService apiService;
	public static RestApiService apiServiceWithoutToken;

	static
	{
		HttpLoggingInterceptor logInterceptor = new HttpLoggingInterceptor();
		logInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

		// Настройка клиента для интеграции произвольных заголовков
		Interceptor interceptor = chain -> {
			Request originalRequest = chain.request();

			// Request customization: add request headers
			Request.Builder requestBuilder = originalRequest.newBuilder()
					.header("Accept-Language",
							String.format("%s;q=1",
									MyApp.getInstance().getResources().getConfiguration().locale.getLanguage()))
					.url(originalRequest.url())
					.method(originalRequest.method(), originalRequest.body());

			originalRequest = requestBuilder.build();

			if (MyApp.getAccount() != null)
			{
				if (MyApp.getAccount().tokenExpired())
				{
					retrofit2.Response<JAuthTokenData> refreshTokenResp = apiServiceWithoutToken.refreshToken(MyApp.getAccount().refreshToken).execute();

					// Any other code, including server errors, takes the success branch.
					// updateAccountWithNewTokenData ignores non-2xx replies, so in that case the
					// request goes out with the old token.
					if (refreshTokenResp.code() == 401) // нет авторизации!
					{
						unAuthorizedAction();

						return chain.proceed(originalRequest);
					}
					else // авторизация успешна, работаем дальше
					{
						updateAccountWithNewTokenData(refreshTokenResp);
						return chain.proceed(addToken(originalRequest));
					}
				}
				else // Токен ещё не истек. Но может быть не валиден
				{
					// For example, a 401 here closes the response, refreshes once and resends with
					// the new token. Any other status, including other errors, is returned as is.
					Response response = chain.proceed(addToken(originalRequest));
					if (response.code() != 401)
						return response;
					// OkHttp 3.14 makes a new request on this chain only once the previous response is closed.
					response.close();

					retrofit2.Response<JAuthTokenData> refreshTokenResp = apiServiceWithoutToken.refreshToken(MyApp.getAccount().refreshToken).execute();

					if (refreshTokenResp.code() != 401)
					{
						updateAccountWithNewTokenData(refreshTokenResp);
						return chain.proceed(addToken(originalRequest));
					}
					// Falls through to send the request without a token.
					unAuthorizedAction();
				}
			}

			return chain.proceed(originalRequest);
		};

		// Создание клиента, указание получения логов
		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		httpClient.addInterceptor(logInterceptor);
		httpClient.addInterceptor(interceptor);

		String baseUrl = ServerFactory.getFullServerUrl();
		HttpUrl httpUrl = HttpUrl.parse(baseUrl);
		// HttpUrl.parse returns null for a malformed URL, and Retrofit's baseUrl would throw
		// inside this static block. So the error is reported to Crashlytics and a fixed fallback
		// is used instead.
		if (httpUrl == null)
		{
			Crashlytics.logException(new IllegalArgumentException("Illegal base url in Retrofit: " + baseUrl));
			baseUrl = "https://api.example";
		}
		// Настройка Retrofit
		Retrofit.Builder builder = new Retrofit.Builder()
				.baseUrl(baseUrl)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create());

		// setup retrofit to use the OkHttp client
		Retrofit retrofit = builder.client(httpClient.build()).build();
		apiService = retrofit.create(RestApiService.class);

		// Removing the token interceptor from the builder means the second client built from it
		// holds only the logging interceptor and interceptorWithoutToken.
		httpClient.interceptors().remove(interceptor);

		Interceptor interceptorWithoutToken = (Interceptor.Chain chain) -> {
			Request originalRequest = chain.request();

			// Request customization: add request headers
			Request.Builder requestBuilder = originalRequest.newBuilder()
					.header("Accept-Language",
							String.format("%s;q=1",
									MyApp.getInstance()
											.getResources()
											.getConfiguration()
											.locale
											.getLanguage()))
					.url(originalRequest.url())
					.method(originalRequest.method(), originalRequest.body());

			Request request = requestBuilder.build();

			return chain.proceed(request);
		};

		httpClient.addInterceptor(interceptorWithoutToken);
		retrofit = builder.client(httpClient.build()).build();
		apiServiceWithoutToken = retrofit.create(RestApiService.class);
	}

	/**
	 * Drops any existing "token" parameter and appends the current one. For example,
	 * ".../x?token=old&a=1" becomes ".../x?a=1", then ".../x?a=1&token=new".
	 */
	private static Request addToken(Request originalRequest)
	{
		String url = originalRequest.url().toString();
		// Removal happens only when the account has a token. Otherwise an existing token parameter
		// stays in the URL.
		if (MyApp.getAccount() != null && MyApp.getAccount().getToken() != null)
		{
			if (url.contains("token"))
			{
				// This matches the first "token" anywhere in the URL, not only a parameter name.
				// A parameter followed by others is cut with its '&'; a last one with the preceding '?' or '&'.
				int indParamTokenStart = url.indexOf("token");
				int indParamTokenEnd = url.indexOf("&", indParamTokenStart);
				if (indParamTokenEnd != -1)
					url = url.substring(0, indParamTokenStart) + url.substring(indParamTokenEnd + 1);
				else
					url = url.substring(0, indParamTokenStart - 1);
			}
		}

		// Appends only when no "token" text remains, choosing "?" or "&" depending on whether the
		// URL already has a query.
		if (!url.contains("token"))
		{
			url += (!url.contains("?")) ? "?" : "&";
			url += String.format("token=%s", MyApp.getAccount().getToken());
		}

		// Request customization: add request headers
		Request.Builder requestBuilder = originalRequest.newBuilder()
				.header("Accept-Language",
				        String.format("%s;q=1",
				                MyApp.getInstance()
				                        .getResources()
				                        .getConfiguration()
				                        .locale
				                        .getLanguage()))
				.url(url)
				.method(originalRequest.method(), originalRequest.body());

		return requestBuilder.build();
	}

	public static void refreshTokenSync() throws IOException
	{
		Log.i("UPDATE_TOKEN", "token updating started");

		// Uses the service without token logic. An IOException from execute propagates to the
		// caller.
		retrofit2.Response<JAuthTokenData> refreshTokenResp = apiServiceWithoutToken.refreshToken(MyApp.getAccount().refreshToken).execute();

		// Unlike the interceptor, a 401 here leaves the account and app state untouched.
		if (refreshTokenResp.code() == 401) // нет авторизации!
			return;

		updateAccountWithNewTokenData(refreshTokenResp);
	}

	private static void unAuthorizedAction()
	{
		Context context = MyApp.getInstance().getApplicationContext();
		MyApp.clearAppState(context);
		context.startActivity(TourActivity.getIntentForUnauthorized(context));
	}

	private static void updateAccountWithNewTokenData(retrofit2.Response<JAuthTokenData> refreshTokenResp)
	{
		// Only a 2xx reply with a body, and with an existing account, changes anything. The new
		// token, refresh token, ttl and update time in milliseconds are saved before
		// MyApp.refreshAccount runs.
		if (refreshTokenResp.isSuccessful())
		{
			JAuthTokenData data = refreshTokenResp.body();
			if (data != null && MyApp.getAccount() != null)
			{
				MyApp.getAccount().token = data.token;
				MyApp.getAccount().refreshToken = data.refreshToken;
				MyApp.getAccount().ttl = data.ttl;
				MyApp.getAccount().tokenUpdateDate = System.currentTimeMillis();
				MyApp.getAccount().save();
				MyApp.refreshAccount();
			}
		}
	}
}
