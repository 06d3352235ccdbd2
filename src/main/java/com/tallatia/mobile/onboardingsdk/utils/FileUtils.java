/*
 * Builds the request bodies for file uploads. generateMeta fills the shared metadata, which the
 * chunked body uses as is and the whole-file body converts to its own metadata type. readFile
 * loads the file or the signature JSON fully into memory. The instance is a lazily created
 * singleton holding one Gson, and deleteFile removes a local file by path.
 */
package com.tallatia.mobile.onboardingsdk.utils;

import com.google.gson.Gson;
import com.tallatia.mobile.datasdk.utils.AndroidDataUtils;
import com.tallatia.mobile.onboardingsdk.client.TallatiaConstants;
import com.tallatia.mobile.onboardingsdk.models.Chunk;
import com.tallatia.mobile.onboardingsdk.models.DataSyncToken;
import com.tallatia.mobile.onboardingsdk.models.FileUploadMeta;
import com.tallatia.mobile.onboardingsdk.models.FilesRequestBody;
import com.tallatia.mobile.onboardingsdk.models.FilesRequestChunkBody;
import com.tallatia.mobile.onboardingsdk.models.ServiceUploadToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Builds the JSON bodies of the upload calls and deletes uploaded files. Plain Gson, so every
 * non-null field is written.
 */
public class FileUtils {
    private static FileUtils instance;
    private final Gson gson = new Gson();

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized FileUtils getInstance() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    public boolean deleteFile(String absolutePath) {
        // Returns false when the file is missing or cannot be deleted, and nothing is thrown for
        // those cases.
        return new File(absolutePath).delete();
    }

    /**
     * Copies the six values into a FileUploadMeta by name; nothing is validated or serialized
     * here.
     */
    public FileUploadMeta generateFileUploadMeta(String applicationCode, String applicationId, String documentTypeId,
                                                 String partnerScriptId, String isId, String isVideo) {
        FileUploadMeta meta = new FileUploadMeta();
        meta.application_code = applicationCode;
        meta.application_id = applicationId;
        meta.document_type_id = documentTypeId;
        meta.partner_script_id = partnerScriptId;
        meta.is_id = isId;
        meta.is_video = isVideo;
        return meta;
    }

    public String generateServiceUploadTokenBody(ServiceUploadToken serviceUploadToken) {
        return gson.toJson(serviceUploadToken);
    }

    public String generateDataSyncTokenBody(DataSyncToken dataSyncToken) {
        return gson.toJson(dataSyncToken);
    }

    /**
     * The arguments are taken by position as AuthV3ApiManager passes its callers' values on,
     * whatever its parameter names say. fileFormat names the type of the whole file in the meta.
     */
    public String generateBinaryFilesChunkBody(String applicationCode, String partnerScriptId, String applicationId,
                                               String documentTypeId, String format, String filePath,
                                               String uploadToken, String uploadTime, String latitude,
                                               String longitude, String signatureJsonPath, String encoding,
                                               String algorithm, String fileFormat, ArrayList<Chunk> chunks) {
        FilesRequestChunkBody body = new FilesRequestChunkBody();
        body.upload_token = uploadToken;
        body.encoding = encoding;
        body.algorithm = algorithm;
        // The body's file_format takes format, while the meta's filetype and is_video follow
        // fileFormat, so "video/mp4" there sets is_video to true.
        body.file_format = format;
        body.chunks = chunks;
        body.meta = generateMeta(applicationCode, partnerScriptId, applicationId, documentTypeId, fileFormat, filePath,
                uploadTime, latitude, longitude, signatureJsonPath);
        // Chunk indices and data are written as the caller built them, in the list's order.
        return gson.toJson(body);
    }

    /**
     * The whole file in one body, base64 in content.value. Same argument positions as
     * generateBinaryFilesChunkBody, without the chunk-only ones.
     */
    public String generateBinaryFilesBody(String applicationCode, String partnerScriptId, String applicationId,
                                          String documentTypeId, String format, String filePath, String uploadToken,
                                          String uploadTime, String latitude, String longitude, String signatureJsonPath) {
        FilesRequestBody body = new FilesRequestBody();
        body.upload_token = uploadToken;
        body.content.format = format;
        try {
            // The whole file is read and base64 encoded in memory. A read failure is only printed,
            // and the body is still built without this method setting the value.
            body.content.value = AndroidDataUtils.base64encode(readFile(filePath));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Round-trips the chunk meta through a JSON tree so fields are matched by their JSON
        // names; any field that FilesRequestBody.Metadata lacks is dropped.
        body.meta = gson.fromJson(gson.toJsonTree(generateMeta(applicationCode, partnerScriptId, applicationId,
                documentTypeId, format, filePath, uploadTime, latitude, longitude, signatureJsonPath)),
                FilesRequestBody.Metadata.class);
        return gson.toJson(body);
    }

    private FilesRequestChunkBody.Metadata generateMeta(String applicationCode, String partnerScriptId,
                                                        String applicationId, String documentTypeId, String format,
                                                        String filePath, String uploadTime, String latitude,
                                                        String longitude, String signatureJsonPath) {
        FilesRequestChunkBody.Metadata meta = new FilesRequestChunkBody.Metadata();
        meta.application_code = applicationCode;
        meta.partner_script_id = partnerScriptId;
        meta.application_id = applicationId;
        meta.document_type_id = documentTypeId;
        meta.filetype = format;
        // Keeps only the last path element, so "/cache/sig.png" gives "sig.png".
        meta.filename = new File(filePath).getName();
        meta.upload_time = uploadTime;
        meta.lenddosdk_version = TallatiaConstants.ONBOARDING_SDK_VERSION;
        // One file per upload, however many chunks carry it.
        meta.file_count = 1;
        // This is a substring test: "video/mp4" or "mp4" count as video, "image/jpeg" does not,
        // and a null format throws.
        meta.is_video = format.contains("mp4");
        meta.geoLocation.latitude = latitude;
        meta.geoLocation.longitude = longitude;
        // The signature stroke JSON travels inside the metadata as a string. A null or empty path
        // skips it, and a read failure leaves signatureData unset.
        if (signatureJsonPath != null && !signatureJsonPath.isEmpty()) {
            try {
                meta.signatureData = new String(readFile(signatureJsonPath), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return meta;
    }

    private byte[] readFile(String path) throws IOException {
        FileInputStream in = new FileInputStream(path);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads in 8 KB blocks until end of file, so the result holds the whole file.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
