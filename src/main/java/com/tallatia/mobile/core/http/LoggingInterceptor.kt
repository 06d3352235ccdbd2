/*
 * Logs each outgoing request's URL, connection and headers through java.util.logging, passes it
 * down the chain, then logs the response URL, elapsed time and headers.
 */
package com.tallatia.mobile.core.http

import java.io.IOException
import java.util.logging.Logger

import okhttp3.Interceptor
import okhttp3.Response

internal class LoggingInterceptor : Interceptor {
    companion object {
        private val logger = Logger.getLogger(LoggingInterceptor::class.java.name)
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Taken before proceeding so the time covers everything further down the chain.
        val t1 = System.nanoTime()
        logger.info(String.format(
            "Sending request %s on %s%n%s",
            request.url(),
            chain.connection(),
            request.headers()
        ))

        val response = chain.proceed(request)
        val t2 = System.nanoTime()

        // Nanoseconds divided by 1e6 give milliseconds, so 2,500,000 ns is logged as 2.5ms.
        logger.info(String.format(
            "Received response for %s in %.1fms%n%s",
            response.request().url(),
            (t2 - t1).toDouble() / 1e6,
            response.headers()
        ))

        return response
    }
}
