/*
 * Metadata for a file upload, with the is_id and is_video flags held as strings. All fields start
 * as empty strings.
 */
package com.tallatia.mobile.onboardingsdk.models;

public class FileUploadMeta {
    public String partner_script_id = "";
    public String application_id = "";
    public String application_code = "";
    public String document_type_id = "";
    public String is_id = "";
    public String is_video = "";

}
