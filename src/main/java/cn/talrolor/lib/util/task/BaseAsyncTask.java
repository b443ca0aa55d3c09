package cn.talrolor.lib.util.task;

import android.os.AsyncTask;

/**
 * 异步任务基类, 子类实现 doInBackground, 以 execute() 启动.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
