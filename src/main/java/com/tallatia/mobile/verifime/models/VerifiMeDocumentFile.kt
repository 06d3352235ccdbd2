package com.tallatia.mobile.verifime.models

/**
 * Meta information of one stored document file; a data class, so equal entries collapse in a set.
 */
data class VerifiMeDocumentFile(var docTypeId: String = "", var applicationCode: String = "", var applicationId: String = "",
                                var partnerScriptId: String = "", var documentGroup: String = "", var documentName: String = "",
                                var filename: String = "", var filetype: String = "", var lenddosdkVersion: String = "")
