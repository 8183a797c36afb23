/*
 * Sends the app's HTTP calls through one shared OkHttp client and turns each reply into a
 * WSResult. Every request method except DownloadFromUrl first asks onlineGate, which returns a
 * ready failure when the device is offline. It then adds a _q millisecond stamp to the URL with
 * timestampUrl and runs the call synchronously. Each response goes to createResultFromResponse and
 * any thrown exception to createResultFromException. doFormPOSTRequest maps an Upload to form
 * fields and passes them to the map-based doPOSTRequest, except for raw text posts, which it sends
 * itself.
 */
package com.bradetia.ServiceBridge.client.service;

import com.bradetia.IServiceBridge.WSParam;
import com.bradetia.IServiceBridge.WSResult;
import com.bradetia.IServiceBridge.data.entity.Upload;
import com.bradetia.IServiceBridge.data.object.IPostRequest;
import com.bradetia.ServiceBridge.client.AppGlobal;
import com.bradetia.SysLog;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

import org.joda.time.Instant;

public class AndroidWebService {

    /**
     * Shared by every instance and every call, so connections are pooled once. Connect, read and
     * write each allow two minutes, so a stalled server can block the calling thread that long in
     * each phase.
     */
    public static final OkHttpClient HttpClient = new OkHttpClient.Builder()
            .connectTimeout(2, TimeUnit.MINUTES)
            .readTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .build();

    public WSResult doGETRequest(String path) {
        // A non-null gate result means offline; it is returned as is and no request is built.
        WSResult gateResult = onlineGate();
        if (gateResult != null) return gateResult;

        // The stamp goes into the URL before the Request is built, so the stamped form is what
        // reaches the server.
        path = timestampUrl(path);

        WSResult result;
        Request request = new Request.Builder().url(path).build();
        // execute() blocks until the reply arrives or a timeout fires. Try-with-resources closes
        // the response only after createResultFromResponse has read its body.
        try (Response response = HttpClient.newCall(request).execute()) {
            result = createResultFromResponse(response);
        } catch (Exception ex) {
            result = createResultFromException(ex);
        }

        return result;
    }

    /**
     * The intersection bound means the argument supplies both its URL, through getRequestParams,
     * and its already encoded body, through getBody.
     */
    public <T extends WSParam & IPostRequest> WSResult doPOSTRequest(T request) {
        WSResult gateResult = onlineGate();
        if (gateResult != null) return gateResult;

        // getRequestParams is called with null, and its return value is used as the whole URL
        // before stamping.
        String url = request.getRequestParams(null);
        url = timestampUrl(url);

        // The body string is sent unchanged under the form-urlencoded media type, so getBody must
        // already return text in that encoding.
        RequestBody reqBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), request.getBody());

        WSResult result;
        Request req = new Request.Builder().url(url).post(reqBody).build();
        try (Response response = HttpClient.newCall(req).execute()) {
            result = createResultFromResponse(response);
        } catch (Exception ex) {
            result = createResultFromException(ex);
        }

        return result;
    }

    public WSResult doEmptyPOSRequest(String path) {
        WSResult gateResult = onlineGate();
        if (gateResult != null) return gateResult;

        path = timestampUrl(path);

        // A zero-length body still makes the call a POST, because a Request built without a body
        // defaults to GET.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), new byte[0]);

        WSResult result;
        Request request = new Request.Builder().url(path).post(body).build();
        try (Response response = HttpClient.newCall(request).execute()) {
            result = createResultFromResponse(response);
        } catch (Exception ex) {
            result = createResultFromException(ex);
        }

        return result;
    }

    public WSResult doPOSRequest(String path, String fileName) {
        WSResult gateResult = onlineGate();
        if (gateResult != null) return gateResult;

        path = timestampUrl(path);

        // fileName is resolved to a File by AppGlobal; when that yields null the method fails
        // before any request is made.
        File file = AppGlobal.getInstance().getPictureFile(fileName);
        if (file == null) return new WSResult(false, "Could not get file full path");
        try {
            if (!file.exists()) {
                // A missing file is treated as already uploaded: it is logged, and a success
                // result is returned carrying a server-style JSON reply, so callers handle it like
                // a real success.
                SysLog.print("File " + file.getAbsolutePath() + " not exists! But operation will be considered positive resulted!");
                return new WSResult(true, "{\"Data\":true,\"Error\":null,\"Success\":true}");
            }

            // DataLength is added after the stamp. For example, ...?Id=5 at 123456 ms with a
            // 2048-byte file becomes ...?Id=5&_q=123456&DataLength=2048.
            path = path + "&DataLength=" + file.length();
        } catch (Exception ex) {
        }


        // The file's bytes are sent raw as the request body, with no form encoding.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), file);

        WSResult result;
        Request request = new Request.Builder().url(path).post(body).build();
        try (Response response = HttpClient.newCall(request).execute()) {
            result = createResultFromResponse(response);
        } catch (Exception ex) {
            result = createResultFromException(ex);
        }

        return result;
    }

    public WSResult doFormPOSTRequest(String path, Upload upload) {
        WSResult gateResult = onlineGate();
        if (gateResult != null) return gateResult;

        // Each branch below puts only its own keys. The LinkedHashMap keeps those keys in
        // insertion order, and the form body is later built in that order.
        Map<String, String> multiValues = new LinkedHashMap<String, String>();
        if (upload.postType  == Upload.UploadPostType.JobNotes ) {
        // Null values are dropped later by doPOSTRequest, so an unset note field is simply left
        // out of the form.
        multiValues.put("PrivateNotes", upload.jobPrivateNotes);
        multiValues.put("PublicNotes", upload.jobPublicNotes);
        multiValues.put("InvoiceNotes", upload.jobInvoiceNotes);
        } else if (upload.postType  == Upload.UploadPostType.TaskNotes ) {
            multiValues.put("Notes", upload.taskNotes);
        } else if (upload.postType  == Upload.UploadPostType.TimeBlock ) {
            multiValues.put("Notes", upload.tcbNotes);
        } else if (upload.postType  == Upload.UploadPostType.JobLineCustomFieldsSB360 ) {
        multiValues.put("Extras", upload.getExtraString());
        } else if (upload.postType  == Upload.UploadPostType.LocationCustomFields) {
            multiValues.put("Extras", upload.getExtraString());
        } else if (upload.postType  == Upload.UploadPostType.JobCustomFieldsSB360) {
            multiValues.put("Extras", upload.getExtraString());
        } else if(upload.postType == Upload.UploadPostType.JobCustomFields) {
            // This set holds Extra1 through Extra25 plus the combined Extras string. The
            // equipment, customer and job line sets below stop at Extra25 and have no Extras
            // entry.
            multiValues.put("Extra1", upload.Extra1);
            multiValues.put("Extra2", upload.Extra2);
            multiValues.put("Extra3", upload.Extra3);
            multiValues.put("Extra4", upload.Extra4);
            multiValues.put("Extra5", upload.Extra5);
            multiValues.put("Extra6", upload.Extra6);
            multiValues.put("Extra7", upload.Extra7);
            multiValues.put("Extra8", upload.Extra8);
            multiValues.put("Extra9", upload.Extra9);
            multiValues.put("Extra10", upload.Extra10);
            multiValues.put("Extra11", upload.Extra11);
            multiValues.put("Extra12", upload.Extra12);
            multiValues.put("Extra13", upload.Extra13);
            multiValues.put("Extra14", upload.Extra14);
            multiValues.put("Extra15", upload.Extra15);
            multiValues.put("Extra16", upload.Extra16);
            multiValues.put("Extra17", upload.Extra17);
            multiValues.put("Extra18", upload.Extra18);
            multiValues.put("Extra19", upload.Extra19);
            multiValues.put("Extra20", upload.Extra20);
            multiValues.put("Extra21", upload.Extra21);
            multiValues.put("Extra22", upload.Extra22);
            multiValues.put("Extra23", upload.Extra23);
            multiValues.put("Extra24", upload.Extra24);
            multiValues.put("Extra25", upload.Extra25);
            multiValues.put("Extras", upload.getExtraString());
        } else if (upload.postType == Upload.UploadPostType.CustomForm) {
            multiValues.put("Data", upload.getExtraString());
        } else if (upload.postType == Upload.UploadPostType.EquipmentNotes) {
            multiValues.put("Notes", upload.getExtraString());
        } else if (upload.postType == Upload.UploadPostType.EquipmentCustomFieldsSB360) {
            multiValues.put("Extras", upload.getExtraString());
        } else if(upload.postType == Upload.UploadPostType.EquipmentCustomFields) {
            multiValues.put("Extra1", upload.Extra1);
            multiValues.put("Extra2", upload.Extra2);
            multiValues.put("Extra3", upload.Extra3);
            multiValues.put("Extra4", upload.Extra4);
            multiValues.put("Extra5", upload.Extra5);
            multiValues.put("Extra6", upload.Extra6);
            multiValues.put("Extra7", upload.Extra7);
            multiValues.put("Extra8", upload.Extra8);
            multiValues.put("Extra9", upload.Extra9);
            multiValues.put("Extra10", upload.Extra10);
            multiValues.put("Extra11", upload.Extra11);
            multiValues.put("Extra12", upload.Extra12);
            multiValues.put("Extra13", upload.Extra13);
            multiValues.put("Extra14", upload.Extra14);
            multiValues.put("Extra15", upload.Extra15);
            multiValues.put("Extra16", upload.Extra16);
            multiValues.put("Extra17", upload.Extra17);
            multiValues.put("Extra18", upload.Extra18);
            multiValues.put("Extra19", upload.Extra19);
            multiValues.put("Extra20", upload.Extra20);
            multiValues.put("Extra21", upload.Extra21);
            multiValues.put("Extra22", upload.Extra22);
            multiValues.put("Extra23", upload.Extra23);
            multiValues.put("Extra24", upload.Extra24);
            multiValues.put("Extra25", upload.Extra25);
        } else if (upload.postType == Upload.UploadPostType.JobCustomerCustomFieldsSB360) {
            multiValues.put("Extras", upload.getExtraString());
        } else if(upload.postType == Upload.UploadPostType.JobCustomerCustomFields) {
            multiValues.put("Extra1", upload.Extra1);
            multiValues.put("Extra2", upload.Extra2);
            multiValues.put("Extra3", upload.Extra3);
            multiValues.put("Extra4", upload.Extra4);
            multiValues.put("Extra5", upload.Extra5);
            multiValues.put("Extra6", upload.Extra6);
            multiValues.put("Extra7", upload.Extra7);
            multiValues.put("Extra8", upload.Extra8);
            multiValues.put("Extra9", upload.Extra9);
            multiValues.put("Extra10", upload.Extra10);
            multiValues.put("Extra11", upload.Extra11);
            multiValues.put("Extra12", upload.Extra12);
            multiValues.put("Extra13", upload.Extra13);
            multiValues.put("Extra14", upload.Extra14);
            multiValues.put("Extra15", upload.Extra15);
            multiValues.put("Extra16", upload.Extra16);
            multiValues.put("Extra17", upload.Extra17);
            multiValues.put("Extra18", upload.Extra18);
            multiValues.put("Extra19", upload.Extra19);
            multiValues.put("Extra20", upload.Extra20);
            multiValues.put("Extra21", upload.Extra21);
            multiValues.put("Extra22", upload.Extra22);
            multiValues.put("Extra23", upload.Extra23);
            multiValues.put("Extra24", upload.Extra24);
            multiValues.put("Extra25", upload.Extra25);
        } else if (upload.postType  == Upload.UploadPostType.NewJob ){
            // NewJob reuses Extra1 and Extra2 for its two instruction fields.
            multiValues.put("SpecialInstructions", upload.Extra1);
            multiValues.put("AdditionalInstructions",  upload.Extra2);
        } else if (upload.postType == Upload.UploadPostType.JobChangeWithSuspensionReason) {
            multiValues.put("SuspensionReason", upload.getExtraString());
        } else if (upload.postType == Upload.UploadPostType.JobPictureNotes) {
            multiValues.put("Notes", upload.getExtraString());
        } else if (upload.postType == Upload.UploadPostType.CustomerNotes) {
            // Customer and location notes likewise map Extra1 and Extra2 to their two note fields.
            multiValues.put("MainNotes", upload.Extra1);
            multiValues.put("PrivateNotes", upload.Extra2);
        } else if (upload.postType == Upload.UploadPostType.LocationNotes) {
            multiValues.put("Notes", upload.Extra1);
            multiValues.put("PrivateNotes", upload.Extra2);
        } else if (upload.postType == Upload.UploadPostType.JobLineCustomFields) {
            multiValues.put("Extra1", upload.Extra1);
            multiValues.put("Extra2", upload.Extra2);
            multiValues.put("Extra3", upload.Extra3);
            multiValues.put("Extra4", upload.Extra4);
            multiValues.put("Extra5", upload.Extra5);
            multiValues.put("Extra6", upload.Extra6);
            multiValues.put("Extra7", upload.Extra7);
            multiValues.put("Extra8", upload.Extra8);
            multiValues.put("Extra9", upload.Extra9);
            multiValues.put("Extra10", upload.Extra10);
            multiValues.put("Extra11", upload.Extra11);
            multiValues.put("Extra12", upload.Extra12);
            multiValues.put("Extra13", upload.Extra13);
            multiValues.put("Extra14", upload.Extra14);
            multiValues.put("Extra15", upload.Extra15);
            multiValues.put("Extra16", upload.Extra16);
            multiValues.put("Extra17", upload.Extra17);
            multiValues.put("Extra18", upload.Extra18);
            multiValues.put("Extra19", upload.Extra19);
            multiValues.put("Extra20", upload.Extra20);
            multiValues.put("Extra21", upload.Extra21);
            multiValues.put("Extra22", upload.Extra22);
            multiValues.put("Extra23", upload.Extra23);
            multiValues.put("Extra24", upload.Extra24);
            multiValues.put("Extra25", upload.Extra25);
        } else if (upload.postType == Upload.UploadPostType.Locations){
            // A postType with no branch above, XMLPost included, leaves the map empty.
            multiValues.put("Locations", upload.getExtraString());
        }

        // XMLPost skips the form path and is sent from here, so it needs its own stamp. The online
        // gate was already checked at the top of the method.
        if (upload.postType == Upload.UploadPostType.XMLPost) {
            // Raw text body instead of a form
            path = timestampUrl(path);

            // The combined extras string is posted verbatim as text/plain.
            RequestBody reqBody = RequestBody.create(MediaType.parse("text/plain"), upload.getExtraString());

            Request request = new Request.Builder().url(path).post(reqBody).build();
            WSResult result;
            try (Response response = HttpClient.newCall(request).execute()) {
                result = createResultFromResponse(response);
            } catch (Exception ex) {
                result = createResultFromException(ex);
            }
            return result;
        } else {
            // An empty map from an unmatched postType reaches doPOSTRequest with no body, so that
            // request goes out as a GET. The online gate is checked there a second time.
            return doPOSTRequest(path, multiValues);
        }
    }

    /**
     * Has no online gate and no _q stamp. A successful response body is written to path, replacing
     * an existing file; an error status leaves the file untouched and throws. Failures are rethrown
     * with only the original message.
     */
    public void DownloadFromUrl(String url, String path) throws Exception {
        Request request = new Request.Builder().url(url).build();
        try (Response response = HttpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            // The target file is opened, and any existing content truncated, only after the status
            // check has passed. The sink and the response are both closed even if writing fails.
            try (BufferedSink sink = Okio.buffer(Okio.sink(new File(path)))) {
                // writeAll streams the body straight to disk instead of holding it in memory.
                sink.writeAll(response.body().source());
            }
        } catch (Exception ex) {
            // Callers therefore get a plain Exception whatever failed; a bad status arrives as a
            // message such as HTTP 404.
            throw new Exception(ex.getMessage());
        }
    }

    public WSResult doPOSTRequest(String path, Map<String, String> multiValues) {//if multiValues is null or empty - no body is posted
        WSResult gateResult = onlineGate();
        if (gateResult != null) return gateResult;

        path = timestampUrl(path);

        Request.Builder requestBuilder = new Request.Builder().url(path);
        // A null or empty map leaves the builder on its default GET method.
        if (multiValues != null && multiValues.size() > 0){

            final FormBody.Builder formBody = new FormBody.Builder();

            for (Map.Entry<String, String> mentry : multiValues.entrySet()) {
                // Null values are skipped. If every value is null, an empty form is still posted
                // as a POST.
                if (mentry.getValue() == null) continue;
                formBody.add(mentry.getKey(), mentry.getValue());
            }

            requestBuilder.post(formBody.build());
        }

        Request request = requestBuilder.build();
        WSResult result;
        try (Response response = HttpClient.newCall(request).execute()) {
            result = createResultFromResponse(response);
        } catch (Exception ex) {
            result = createResultFromException(ex);
        }

        return result;
    }

    /**
     * Returns null to mean proceed. The offline failure carries the message Offline and does not
     * set isNetworkError.
     */
    private static WSResult onlineGate() {
        if (!AppGlobal.getInstance().isNetworkAvailable()) {
            SysLog.print("OFFLINE!");
            return new WSResult(false, "Offline");
        } else {
            return null;
        }
    }

    /**
     * Reads the whole body as text without looking at the status code, so any non-empty body, an
     * HTTP error page included, counts as success.
     */
    private static WSResult createResultFromResponse(Response response) throws IOException {
        String sResult = response.body().string();

        // A zero-length body, such as a 204 reply, is the only outcome this method reports as
        // failure.
        if (sResult.length() < 1) {
            SysLog.print("Request result was empty", false, true);
            return new WSResult(false, "Result was empty");
        }

        return new WSResult(true, sResult);
    }

    private static WSResult createResultFromException(Exception ex) {
        SysLog.print(ex.getClass().getSimpleName() + "::" + ex.getMessage(), false, false);
        WSResult wsResult = new WSResult(false, ex.getMessage());
        // isNetworkError is set only on this path, which lets callers tell transport failures
        // apart from offline or empty results.
        wsResult.isNetworkError = true;
        return wsResult;
    }

    /**
     * Appends the current epoch milliseconds once; a URL that already holds &_q= is returned
     * unchanged. For example, a?Id=5 at 123456 ms becomes a?Id=5&_q=123456. The separator is
     * always &, so the input is expected to carry a query part already.
     */
    private static String timestampUrl(String url) {
        if (!url.contains("&_q=")) {
            Instant instant = Instant.now();
            url = url + "&_q=" + instant.getMillis();
        }
        return url;
    }
}
