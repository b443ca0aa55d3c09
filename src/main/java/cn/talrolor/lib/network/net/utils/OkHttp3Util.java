/*
 * Provides a lazily created OkHttpClient with 20-second connect, write and read timeouts, plus an
 * asynchronous multipart upload helper that uses it. upLoadFile turns a map into form parts and
 * posts it with the given token as the Authorization header. The outcome goes to the caller's
 * Callback.
 */
package cn.talrolor.lib.network.net.utils;

import android.support.annotation.Keep;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * 功能描述：okhttp3上下文类
 */
@Keep
public class OkHttp3Util {
    private static OkHttpClient okHttpClient;

    private OkHttp3Util() {
    }

    public static OkHttpClient getInstance() {
        // Double-checked creation: the lock is taken only while the client is still null, and the
        // inner check stops two threads that both passed the outer one from each building a
        // client.
        if (okHttpClient == null) {
            synchronized (OkHttp3Util.class) {
                if (okHttpClient == null) {
                    okHttpClient = new OkHttpClient.Builder()
                            .connectTimeout(20, TimeUnit.SECONDS)
                            .writeTimeout(20, TimeUnit.SECONDS)
                            .readTimeout(20, TimeUnit.SECONDS)
                            .build();
                }
            }
        }
        return okHttpClient;
    }

    //上传文件
    public static void upLoadFile(String url, String token, HashMap<String, Object> map, Callback callback) {
        try{
            OkHttpClient okHttpClient = OkHttp3Util.getInstance();
            MultipartBody.Builder builder = new MultipartBody.Builder();
            //表单上传
            builder.setType(MultipartBody.FORM);

            for(String key:map.keySet()){
                // A File value becomes a file part named by the map key and carrying the file's
                // name. Any other value is sent as its toString() text, so a null value throws and
                // ends in the catch below.
                if(map.get(key) instanceof File) {
                    File file = (File) map.get(key);
                    MediaType mediaType = null;

                    RequestBody fileBody = RequestBody.create(mediaType, file);

                    //增加文件，第一个参数是上传到服务器后的key值，第二个参数是对应的文件名，第三个参数是文件内容
                    builder.addFormDataPart(key, file.getName(), fileBody);
                }else{
                    builder.addFormDataPart(key, map.get(key).toString());
                }
            }

            MultipartBody requestBody = builder.build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .addHeader("Authorization", token)
                    .build();

            Call call = okHttpClient.newCall(request);
            call.enqueue(callback);
        }catch (Exception e){
            e.printStackTrace();
            // Failures while building or enqueueing reach the callback synchronously with a null
            // Call, and non-IO exceptions are wrapped in an IOException. Failures of the call
            // itself arrive later through enqueue.
            callback.onFailure(null, e instanceof IOException ? (IOException) e : new IOException(e));
        }
    }
}
