package com.tallatia.mobile.onboardingsdk.client

import com.tallatia.mobile.onboardingsdk.models.FormDataCollector

/**
 *  Provides callbacks for your app based on SDK actions and events.
 */
interface TallatiaEventListener {
    /**
     * Called when authorization starts.
     *
     * @param formDataCollector Fields entered by the user
     */
    fun onAuthorizeStarted(formDataCollector: FormDataCollector)

    /**
     * Called when authorization completes.
     *
     * @param formDataCollector Fields entered by the user
     */
    fun onAuthorizeComplete(formDataCollector: FormDataCollector)

    /**
     * Called when the service returns an error.
     *
     * @param statusCode Service status code
     * @param rawResponse Server response
     */
    fun onAuthorizeError(statusCode: Int, rawResponse: String)

    /**
     * Called when the request from this device fails.
     *
     * @param throwable Throwable passed from the failed call
     */
    fun onAuthorizeFailure(throwable: Throwable)

    /**
     * Called when the button is clicked.
     *
     * @param formDataCollector Fields entered by the user
     * @return Result of handling the click
     */
    fun onButtonClicked(formDataCollector: FormDataCollector): Boolean


    /**
     * Called when authorization is canceled.
     *
     * @param formDataCollector Fields entered by the user
     */
    fun onAuthorizeCanceled(formDataCollector: FormDataCollector)
}
