/*
 * Builds and interprets upload requests on top of BaseRequest. prepare runs the base setup and
 * then, if the request names an existing file, posts that file either on its own or inside a
 * multipart form with the request's params. handleResponse reads a successful body into the
 * result. It then passes the result through the app-wide validator and the per-request validators
 * in turn.
 */
package cn.talrolor.lib.network.net.upload;

import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;

import cn.talrolor.lib.network.R;
import cn.talrolor.lib.network.net.NetworkManager;
import cn.talrolor.lib.network.net.http.HttpResponse;
import cn.talrolor.lib.network.net.http.ResponseStatus;
import cn.talrolor.lib.network.net.request.HttpRequest;
import cn.talrolor.lib.network.net.request.ResponseValidator;
import cn.talrolor.lib.network.net.response.TaggedBody;

import cn.talrolor.lib.util.log.Logger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.util.List;
import java.util.Map;

@WorkerThread
public class UploadHandler extends BaseRequest
{
    public UploadHandler(@NonNull HttpRequest request)
    {
        super(request);
    }

    @Override
    public void prepare(Request.Builder builder) {
        // The upload body is applied after the base setup, so this POST replaces any method or
        // body the base step put on the builder.
        super.prepare(builder);
        buildMultipartBody(builder);
    }

    // 存在上传文件时设置请求体
    private void buildMultipartBody(Request.Builder builder) {
        // A missing or nonexistent file leaves the builder as the base setup left it.
        if (request.getUploadFile() == null || !request.getUploadFile().exists()) {
            return;
        }

        // Once a file is present its MIME type is required, and a null type throws instead of
        // posting an untyped body.
        if (request.getUploadFileType() == null) {
            throw new NullPointerException("上传文件类型不能为空");
        }

        MediaType contentType = MediaType.parse(request.getUploadFileType());
        RequestBody fileBody = RequestBody.create(contentType, request.getUploadFile());

        //将key,value添加到RequestBody中
        if (request.getUploadFieldName() != null) {
            // With a field name, every param becomes a text part through String.valueOf, so a null
            // value is sent as the text "null". The file follows as the last part, under that
            // field name and with its own file name.
            Map<String, Object> params = request.getParams();
            MultipartBody.Builder _multipartBuilder = new MultipartBody.Builder();
            _multipartBuilder.setType(MultipartBody.FORM);

            for (Map.Entry<String, Object> entry : params.entrySet()) {
                _multipartBuilder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }

            _multipartBuilder.addFormDataPart(request.getUploadFieldName(), request.getUploadFile().getName(), fileBody);
            builder.post(new TaggedBody(_multipartBuilder.build(), request.getTag()));
        }
        else {
            // Without a field name the raw file is the whole body, and the params are not added
            // here.
            builder.post(new TaggedBody(fileBody, request.getTag()));
        }
    }

    @Override
    @WorkerThread
    public void handleResponse(@NonNull Response response, @NonNull HttpResponse result)
    {
        // A null response is handled despite the annotation and becomes NoResponse with the
        // library's no-response message.
        if (response == null) {
            result.status = ResponseStatus.NoResponse;
            result.message = request.getContext().getString(R.string.lib_network_net_msg6);
            return;
        }

        // A response outside 200–299 returns with the result left as the caller set it, and no
        // validator runs.
        if (!response.isSuccessful()) {
            return;
        }

        try {
            result.body = response.body().string();
            // Success is set before validation because each validator below is judged by whether
            // it moved the status away from Success.
            result.status = ResponseStatus.Success;
        } catch (Exception e) {
            // A failed body read prints the trace and ends as NoResponse without running the
            // validators below.
            e.printStackTrace();
            result.status = ResponseStatus.NoResponse;
            result.message = request.getContext().getString(R.string.lib_network_net_msg6);
            return;
        }

        //校验项目全局级校验
        ResponseValidator appValidator = NetworkManager.getAppValidator();
        if (appValidator != null) {
            appValidator.validate(request, result);
            if (result.status != ResponseStatus.Success) {
                Logger.debug(request.getLogTag(), "appValidator校验响应不通过，终止");
                return;
            }
        }

        //接口级校验
        List<ResponseValidator> apiValidators = request.getApiValidators();
        for (ResponseValidator validator : apiValidators) {
            validator.validate(request, result);
            if (result.status != ResponseStatus.Success) {
                Logger.debug(request.getLogTag(), "apiValidator校验响应不通过，终止");
                return;
            }
        }
    }
}
