/*
 * Shows a list of PDFs and downloads each one with FileDownloader to a path built from
 * DownBidFileActivity.getFileSavePath and saveName, and every task reports to the one listener
 * queueTarget. State for each item lives on its DataBean: downId ties a task to its item, isDwon
 * marks the active download, downType 3 marks an item waiting its turn, and path is filled in on
 * completion. Tapping a row's progress bar starts a download only when no item is flagged active;
 * otherwise the item waits, and pausing by tap or finishing a download starts the first waiting
 * one. allDown runs a serial queue of missing files, and isNet gates taps and relabels visible
 * rows.
 */
package cn.valvofen.lib.pdf.adapter;

import android.app.Activity;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.talrolor.lib.util.file.FileUtils;
import cn.talrolor.lib.util.text.StringUtils2;
import cn.talrolor.lib.util.toast.ToastUtils;
import cn.talrolor.lib.widget.progress.CircleProgressBar;
import cn.valvofen.lib.pdf.PdfRegistry;
import cn.valvofen.lib.pdf.R;
import cn.valvofen.lib.pdf.model.DownPdfBean;
import cn.valvofen.lib.pdf.view.DownBidFileActivity;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.io.File;
import java.util.List;

/**
 * Each row is one PDF. Download callbacks update the row shown for an item's list index; an item
 * off the screen has no row, and its row shows the file's state when it is bound again.
 */
@Keep
public class DownPdfAdpter extends RecyclerView.Adapter<DownPdfAdpter.BidHolder> {

    /**
     * This is the same list object the caller passed in. The adapter writes downId, isDwon,
     * downType and path into its items in place, and every callback matches tasks against it by
     * index.
     */
    private List<DownPdfBean.DataBean> list;
    private Activity context;
    /**
     * Header label that completed resets to the download-all text once no item has an empty path.
     */
    TextView lib_pdf_down_bid_tv;
    /**
     * Used to find the bound row for a list index. Indexes with no bound row are skipped by the
     * callbacks and by isNet.
     */
    RecyclerView lib_bid_down_rv;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Bulk mode, set by allDown. While it is true, progress tags every other item not yet on disk
     * as waiting (3).
     */
    private boolean isAllDown = false;
    /**
     * Gates the progress-bar tap: when false, a tap only shows the waiting-for-network label.
     */
    private boolean isNet = true;
    /**
     * Enqueues one task per item but starts none. Queued tasks bound to queueTarget run only once
     * FileDownloader.start(queueTarget, ...) is called, which allDown(true) does.
     */
    public DownPdfAdpter(Activity context, List<DownPdfBean.DataBean> list, RecyclerView lib_bid_down_rv, TextView lib_pdf_down_bid_tv) {
        this.context = context;
        this.list = list;
        this.lib_bid_down_rv = lib_bid_down_rv;
        this.lib_pdf_down_bid_tv = lib_pdf_down_bid_tv;
        for (int i = 0; i < list.size(); i++) {
            DownPdfBean.DataBean dataBean = list.get(i);
            // Stored as downId; queueTarget callbacks find an item by comparing task.getId() with this
            // value.
            int listener = FileDownloadUtils.generateId(dataBean.getPdfUrl(), DownBidFileActivity.getFileSavePath(context, saveName(dataBean)), false);
            Log.d("生成的id", "" + listener);
            dataBean.setDownId(listener);
            // Built from the same URL and path as the id above, so the task's getId() matches
            // downId.
            FileDownloader.getImpl().create(dataBean.getPdfUrl()).setPath(DownBidFileActivity.getFileSavePath(context, saveName(dataBean))).setListener(queueTarget).asInQueueTask().enqueue();

        }
    }

    /**
     * Decides for each visible row by reading its current label text, so it depends on the exact
     * strings written by the tap handler and the callbacks. Off-screen items keep their isDwon
     * flag unchanged.
     */
    public void isNet(boolean b) {
        isNet = b;
        if (!isNet) {
            ToastUtils.show(context, "没有找到网络", false);
        }
        Log.d("网络状态", "状态" + b);
        for (int i = 0; i < list.size(); i++) {
            RecyclerView.ViewHolder holder = lib_bid_down_rv.findViewHolderForAdapterPosition(i);
            if (holder == null) {
                continue;
            }
            CircleProgressBar lib_pdf_down_pb = holder.itemView.findViewById(R.id.lib_pdf_down_pb);
            TextView lib_pdf_down_type = holder.itemView.findViewById(R.id.lib_pdf_down_type);
            TextView lib_pdf_down_type_no_net = holder.itemView.findViewById(R.id.lib_pdf_down_type_no_net);
            String downType = lib_pdf_down_type.getText().toString();
            // Back online, a row shown as paused, waiting or downloading is reset to the paused
            // look and its item loses the active flag. The next tap then starts it instead of
            // pausing it.
            if (b) {
                lib_pdf_down_type_no_net.setVisibility(View.GONE);
                lib_pdf_down_type.setVisibility(View.VISIBLE);
                if (downType.equals("暂停") || downType.equals("等待中...") || downType.equals("下载中")) {
                    lib_pdf_down_type.setText("暂停");
                    lib_pdf_down_pb.setStatus(CircleProgressBar.Status.Pause);
                    list.get(i).setDwon(false);
                }


            } else {
                // Offline, only rows in those three states swap the status label for the
                // waiting-for-network one; rows already downloaded or never started stay as they
                // are.
                if (downType.equals("暂停") || downType.equals("等待中...") || downType.equals("下载中")) {
                    lib_pdf_down_type_no_net.setVisibility(View.VISIBLE);
                    lib_pdf_down_type.setVisibility(View.GONE);
                    lib_pdf_down_type_no_net.setText("等待网络...");
                }


            }
        }
    }

    /**
     * With true it recomputes each downId, enqueues files not yet on disk and starts the queue
     * serially. With false it pauses every task FileDownloader is running, not only this list's.
     */
    public void allDown(boolean b) {
        isAllDown = b;
        Log.d("下载文件地址", "完成" + isAllDown);
        if (isAllDown) {
            for (int i = 0; i < list.size(); i++) {
                DownPdfBean.DataBean dataBean = list.get(i);
                int listener = FileDownloadUtils.generateId(dataBean.getPdfUrl(), DownBidFileActivity.getFileSavePath(context, saveName(dataBean)), false);
                Log.d("生成的id", "" + listener);
                dataBean.setDownId(listener);

                // Files already on disk get no task, so a finished PDF is not fetched again.
                if (!FileUtils.exists(DownBidFileActivity.getFileSavePath(context, saveName(list.get(i))))) {
                    FileDownloader.getImpl().create(dataBean.getPdfUrl()).setPath(DownBidFileActivity.getFileSavePath(context, saveName(dataBean))).setListener(queueTarget).asInQueueTask().enqueue();
                }

            }

            // Serial start: queued tasks bound to queueTarget run one after another, each firing
            // pending, progress and completed on the shared listener.
            FileDownloader.getImpl().start(queueTarget, true);
        } else {
            FileDownloader.getImpl().pauseAll();


        }

    }


    @NonNull
    @Override
    public BidHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.activity_down_pdf_item, parent, false);
        BidHolder holder = new BidHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final BidHolder holder, final int position) {
        // The tap listeners below capture this position, so each one acts on list.get(position)
        // for the item bound here.
        holder.itemView.setTag(position);
        holder.lib_pdf_down_title.setText(list.get(position).getPdfName());
        holder.lib_pdf_down_size.setText(list.get(position).getSize());

        // The starting row state comes only from whether the saved file exists, so an active or
        // waiting download shows as not downloaded until a callback updates the row.
        if (FileUtils.exists(DownBidFileActivity.getFileSavePath(context, saveName(list.get(position))))) {
            holder.lib_pdf_down_type.setText("已下载");
            holder.lib_pdf_down_pb.setVisibility(View.GONE);
            holder.lib_pdf_down_look.setVisibility(View.VISIBLE);
        } else {
            holder.lib_pdf_down_type.setText("未下载");
            holder.lib_pdf_down_pb.setVisibility(View.VISIBLE);
            holder.lib_pdf_down_look.setVisibility(View.GONE);
            holder.lib_pdf_down_pb.setStatus(CircleProgressBar.Status.Pause);
        }

        holder.lib_pdf_down_look.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs PdfRegistry to hold a provider, which PdfModule sets only in the main
                // process. The path and size are passed, with the PDF URL as the id argument.
                String docPath = DownBidFileActivity.getFileSavePath(context, saveName(list.get(position)));
                PdfRegistry.getProvider().getDetailCallback().showDetail("文件详情", docPath, list.get(position).getSize(), list.get(position).getPdfUrl());
            }
        });
        holder.lib_pdf_down_pb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isNet) {
                    // This item is the active download: pause its task by downId, then give the
                    // slot to a waiting item.
                    if (list.get(position).isDwon()) {
                        FileDownloader.getImpl().pause(list.get(position).getDownId());
                        holder.lib_pdf_down_pb.setStatus(CircleProgressBar.Status.Pause);
                        holder.lib_pdf_down_type.setText("未下载");
                        int coutnRun = 0;
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).getDownType() == 3) {
                                coutnRun++;
                                // start only the first waiting item
                                if (coutnRun < 2) {
                                    list.get(i).setDownType(1);
                                    // The waiting item is started as a standalone task with
                                    // start(), not through the queue, and still reports to
                                    // queueTarget.
                                    FileDownloader.getImpl().create(list.get(i).getPdfUrl()).setPath(DownBidFileActivity.getFileSavePath(context, saveName(list.get(i)))).setListener(queueTarget).start();


                                }

                            }

                        }

                    } else {
                        // Any item flagged active means a download is running, so this one is
                        // tagged 3 to wait instead of being started.
                        boolean isRun = false;
                        for (int i = 0; i < list.size(); i++) {
                            if (list.get(i).isDwon()) {
                                isRun = true;

                            }
                        }
                        if (isRun) {

                            holder.lib_pdf_down_type.setText("等待中...");
                            list.get(position).setDownType(3);
                        } else {
                            // Flagged before the start so that a second tap on this row pauses it
                            // and taps on other rows wait.
                            list.get(position).setDwon(true);
                            holder.lib_pdf_down_pb.setStatus(CircleProgressBar.Status.Loading);
                            FileDownloader.getImpl().create(list.get(position).getPdfUrl()).setPath(DownBidFileActivity.getFileSavePath(context, saveName(list.get(position)))).setListener(queueTarget).start();

                        }
                    }
                } else {
                    // Offline, only a row still showing not-downloaded switches to the
                    // waiting-for-network label; no task is started.
                    if (holder.lib_pdf_down_type.getText().toString().equals("未下载")) {
                        holder.lib_pdf_down_type_no_net.setText("等待网络...");
                        holder.lib_pdf_down_type_no_net.setVisibility(View.VISIBLE);
                        holder.lib_pdf_down_type.setVisibility(View.GONE);
                    }
                }
            }
        });
    }


    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Joins name and id so PDFs that share a name but differ in id get different files, and
     * replaces both kinds of slash so the name stays one path segment. For example, name "a/b" and
     * id 7 give "a_b_7".
     */
    private static String saveName(DownPdfBean.DataBean bean) {
        String name = bean.getPdfName() + "_" + bean.getPdfId();
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * One listener for every task; each callback finds its item by comparing task.getId() with downId.
     */
    final FileDownloadListener queueTarget = new FileDownloadListener() {
        @Override

        protected void warn(BaseDownloadTask task) {
            Log.d("下载文件地址", "队列");
        }

        @Override
        protected void connected(BaseDownloadTask task, String etag, boolean downloadAlready, int soFarBytes, int totalBytes) {

        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            int id = task.getId();
            Log.d("下载文件地址", "获取id" + id + "::" + FileDownloader.getImpl().getStatusIgnoreCompleted(id));

            // Only the pending task's item is flagged active and all others are cleared, so the
            // next tap's isDwon check sees at most this one as running.
            for (int i = 0; i < list.size(); i++) {
                if (task.getId() == list.get(i).getDownId()) {
                    list.get(i).setDwon(true);
                } else {
                    list.get(i).setDwon(false);

                }
            }
        }

        @Override
        protected void progress(BaseDownloadTask task, final int soFarBytes, final int totalBytes) {

            Log.d("下载文件地址", "进度" + FileUtils.formatSize("" + soFarBytes) + "::" + totalBytes);

            for (int i = 0; i < list.size(); i++) {
                RecyclerView.ViewHolder holder = lib_bid_down_rv.findViewHolderForAdapterPosition(i);
                // The active item's flag is set even when its row is off screen, so a tap after
                // the row is rebound still pauses it.
                if (task.getId() == list.get(i).getDownId()) {
                    list.get(i).setDwon(true);
                    if (holder == null) {
                        continue;
                    }
                    CircleProgressBar lib_pdf_down_pb = holder.itemView.findViewById(R.id.lib_pdf_down_pb);
                    TextView lib_pdf_down_type = holder.itemView.findViewById(R.id.lib_pdf_down_type);
                    TextView lib_pdf_down_size = holder.itemView.findViewById(R.id.lib_pdf_down_size);
                    lib_pdf_down_pb.setStatus(CircleProgressBar.Status.Loading);

                    // Percent of bytes: 512 of 2048 gives 25. A total of zero or less shows 0.
                    int p = totalBytes > 0 ? (int) (soFarBytes * 1.0f / totalBytes * 100) : 0;
                    lib_pdf_down_pb.setProgress(p);
                    lib_pdf_down_type.setText("下载中");
                    lib_pdf_down_size.setVisibility(View.VISIBLE);
                    lib_pdf_down_size.setText(FileUtils.formatSize("" + soFarBytes) + "/" + list.get(i).getSize());
                } else {
                    // Every other item loses its active flag on each progress tick.
                    list.get(i).setDwon(false);
                    if (isAllDown && !FileUtils.exists(DownBidFileActivity.getFileSavePath(context, saveName(list.get(i))))) {
                        // In bulk mode, every other row not yet on disk is shown as waiting and
                        // tagged 3, so a later completion can start it.
                        list.get(i).setDownType(3);
                        if (holder != null) {
                            ((TextView) holder.itemView.findViewById(R.id.lib_pdf_down_type)).setText("等待中...");
                        }
                    }

                }

            }


        }

        @Override
        protected void blockComplete(BaseDownloadTask task) {
        }

        @Override
        protected void completed(BaseDownloadTask task) {

            // Becomes true when any item still has an empty path; the header label is reset only
            // when none does.
            boolean isAll = false;
            int coutnRun = 0;

            Log.d("下载文件地址", "完成");

            for (int i = 0; i < list.size(); i++) {


                // Checked before the path test below in the same pass, so the item that just
                // finished already counts as done.
                if (task.getId() == list.get(i).getDownId()) {
                    list.get(i).setDwon(false);

                    RecyclerView.ViewHolder holder = lib_bid_down_rv.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        CircleProgressBar lib_pdf_down_pb = holder.itemView.findViewById(R.id.lib_pdf_down_pb);
                        TextView lib_pdf_down_type = holder.itemView.findViewById(R.id.lib_pdf_down_type);
                        TextView lib_pdf_down_look = holder.itemView.findViewById(R.id.lib_pdf_down_look);
                        TextView lib_pdf_down_size = holder.itemView.findViewById(R.id.lib_pdf_down_size);

                        lib_pdf_down_look.setVisibility(View.VISIBLE);
                        lib_pdf_down_size.setVisibility(View.VISIBLE);
                        lib_pdf_down_pb.setVisibility(View.GONE);
                        lib_pdf_down_type.setText("已下载");
                        lib_pdf_down_size.setText(list.get(i).getSize());
                    }
                    // The absolute path of the finished file. A non-empty path is what marks the
                    // item done for the isAll check.
                    String path = new File(task.getTargetFilePath()).getAbsolutePath();
                    list.get(i).setPath(path);
                }
                if (StringUtils2.isEmpty(list.get(i).getPath())) {
                    isAll = true;
                }
                if (list.get(i).getDownType() == 3) {
                    coutnRun++;
                    // start only the first waiting item
                    if (coutnRun < 2) {
                        // Retagged 1 so a later completion or pause does not pick it again.
                        list.get(i).setDownType(1);
                        FileDownloader.getImpl().create(list.get(i).getPdfUrl()).setPath(DownBidFileActivity.getFileSavePath(context, saveName(list.get(i)))).setListener(queueTarget).start();


                    }

                }
            }
            if (!isAll) {
                lib_pdf_down_bid_tv.setText("全部下载");
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e) {
            Log.d("下载文件地址", "出错");
            // A failed item is cleared and shown as not downloaded, the same look a tap-pause
            // gives, so the next tap tries it again.
            for (int i = 0; i < list.size(); i++) {
                if (task.getId() == list.get(i).getDownId()) {
                    list.get(i).setDwon(false);
                    RecyclerView.ViewHolder holder = lib_bid_down_rv.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        ((CircleProgressBar) holder.itemView.findViewById(R.id.lib_pdf_down_pb)).setStatus(CircleProgressBar.Status.Pause);
                        ((TextView) holder.itemView.findViewById(R.id.lib_pdf_down_type)).setText("未下载");
                    }
                }
            }
        }

        @Override
        protected void retry(BaseDownloadTask task, Throwable e, int retryingTimes, int soFarBytes) {
        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {

            Log.d("下载文件地址", "暂停");
            // Sets the pause label, which isNet later reads to decide which rows to reset or mark
            // as waiting for network.
            for (int i = 0; i < list.size(); i++) {
                if (task.getId() == list.get(i).getDownId()) {
                    list.get(i).setDwon(false);

                    RecyclerView.ViewHolder holder = lib_bid_down_rv.findViewHolderForAdapterPosition(i);
                    if (holder != null) {
                        ((CircleProgressBar) holder.itemView.findViewById(R.id.lib_pdf_down_pb)).setStatus(CircleProgressBar.Status.Pause);
                        ((TextView) holder.itemView.findViewById(R.id.lib_pdf_down_type)).setText("暂停");
                    }

                }
            }
        }

    };

    @Keep
    public static class BidHolder extends RecyclerView.ViewHolder {


        public TextView lib_pdf_down_title;
        public TextView lib_pdf_down_size;
        public TextView bottom_view;
        public TextView lib_pdf_down_type;
        public TextView lib_pdf_down_type_no_net;
        public TextView lib_pdf_down_look;
        public CircleProgressBar lib_pdf_down_pb;


        public BidHolder(View itemView) {
            super(itemView);

            lib_pdf_down_title = (TextView) itemView.findViewById(R.id.lib_pdf_down_title);
            lib_pdf_down_size = (TextView) itemView.findViewById(R.id.lib_pdf_down_size);
            lib_pdf_down_type = (TextView) itemView.findViewById(R.id.lib_pdf_down_type);
            lib_pdf_down_type_no_net = (TextView) itemView.findViewById(R.id.lib_pdf_down_type_no_net);
            lib_pdf_down_look = (TextView) itemView.findViewById(R.id.lib_pdf_down_look);
            lib_pdf_down_pb = (CircleProgressBar) itemView.findViewById(R.id.lib_pdf_down_pb);
            bottom_view = (TextView) itemView.findViewById(R.id.bottom_view);


        }
    }


    public interface OnItemClickListener {
        void onItemClick(View view, int position, BidHolder holder, List<DownPdfBean.DataBean> list);
    }
}
