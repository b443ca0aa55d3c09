package cn.talrolor.lib.network.net.utils;

import android.support.annotation.Keep;

import d.ab;
import d.ac;
import d.e_2;
import d.f;
import d.w;
import d.x;
import d.y;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * 功能描述：okhttp3上下文类
 */
@Keep
public class OkHttp3Util {
    private static y okHttpClient;

    private OkHttp3Util() {
    }

    public static y getInstance() {
        if (okHttpClient == null) {
            synchronized (OkHttp3Util.class) {
                if (okHttpClient == null) {
                    // Created lazily on first call and shared by every later caller. All three
                    // builder settings use 20 seconds.
                    okHttpClient = new y.a_2()
                            .a(20, TimeUnit.SECONDS)
                            .c(20, TimeUnit.SECONDS)
                            .b(20, TimeUnit.SECONDS)
                            .c();
                }
            }
        }
        return okHttpClient;
    }

    //上传文件
    public static void upLoadFile(String url, String token, HashMap<String, Object> map, f callback) {
        try{
            y okHttpClient = OkHttp3Util.getInstance();
            x.a_2 builder = new x.a_2();
            //表单上传
            builder.a(x.e_4);

            // Parts follow HashMap iteration order, which is not the insertion order.
            for(String key:map.keySet()){
                // File values become file parts named by their key and carrying the file's own
                // name. All other values are sent as text through toString.
                if(map.get(key) instanceof File) {
                    File file = (File) map.get(key);
                    w mediaType = null;

                    ac fileBody = ac.a(mediaType, file);

                    //增加文件，第一个参数是上传到服务器后的key值，第二个参数是对应的文件名，第三个参数是文件内容
                    builder.a(key, file.getName(), fileBody);
                }else{
                    builder.a(key, map.get(key).toString());
                }
            }

            x requestBody = builder.a();

            // The token goes into the Authorization header as given, with no prefix added.
            ab request = new ab.a_2()
                    .a(url)
                    .a(requestBody)
                    .b("Authorization", token)
                    .d();

            e_2 call = okHttpClient.a(request);
            call.a(callback);
            call.b();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
