/*
 * Builds an OkHttp interceptor that adds an HTTP Basic Authorization header to every request
 * passing through it, using the username and password held in HttpAuthData. It also describes that
 * data for display, with the password masked. The constructor passes the "basic" identifier and
 * the data class to the base factory.
 */
package com.bratavan.knime.nodes.auth.basic;

import com.bratavan.knime.nodes.InterceptorFactory;
import com.bratavan.knime.nodes.port.ConfigPortObjectSpec;

import java.io.IOException;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class BasicInterceptorFactory extends InterceptorFactory<BasicInterceptorFactory.HttpAuthData> {

    public static final String IDENTIFIER = "basic";

    public BasicInterceptorFactory() {
        super(IDENTIFIER, HttpAuthData.class);
    }

    @Override
    protected Interceptor createInterceptor(final HttpAuthData data) {
        return new Interceptor() {
            @Override
            public Response intercept(final Chain chain) throws IOException {
                Request originalRequest = chain.request();

                // newBuilder copies the original request, and header() replaces any existing
                // Authorization value rather than adding a second one; Credentials.basic yields
                // "Basic " plus the base64 of "username:password".
                Request authRequest = originalRequest.newBuilder()
                        .header("Authorization", Credentials.basic(data.username, data.password))
                        .build();

                return chain.proceed(authRequest);
            }
        };
    }

    @Override
    protected List<ConfigPortObjectSpec.Description> describe(final HttpAuthData data) {
        // The password is always shown as the same fixed mask, whatever its real value or length.
        return List.of(
                new ConfigPortObjectSpec.Description("Username", data.username),
                new ConfigPortObjectSpec.Description("Password", "*****************")
        );
    }

    /**
     * The fields are package-private so BasicNodeModel.createSpec can fill them directly.
     */
    public static final class HttpAuthData {
        String username;
        String password;
    }
}
