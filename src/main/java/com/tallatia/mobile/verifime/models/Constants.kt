/*
 * Groups integer and string constants used across the code; DOCUMENT_TYPE_DOCUMENT is the type
 * that Document's shorter constructors assign by default.
 */
package com.tallatia.mobile.verifime.models

object Constants {
    const val REQUEST_CODE_APPLICATION_FORM = 1562
    const val REQUEST_CODE_UPLOAD_DOCUMENTS = 1563
    const val REQUEST_CODE_ONBOARDING_COMPLETE = 1564
    const val DOCUMENT_TYPE_DOCUMENT = 1000
    const val DOCUMENT_TYPE_SELFIE = 1001
    const val DOCUMENT_TYPE_SIGNATURE = 1002
    const val REQUEST_DATA_APPLICATION_FORM_ISVALIDATED = "request_data_application_form_isvalidated"
}
