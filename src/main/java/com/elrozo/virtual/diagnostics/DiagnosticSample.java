/*
 * Keeps a short history of diagnostic operations in a file, one byte per event, where each byte is
 * the ordinal of an Operation constant. write keeps only the newest MAX_EVENTS events and replaces
 * the file through AtomicFile. read maps bytes back through the cached values() array. Because the
 * stored value is the ordinal, inserting or reordering Operation constants changes how existing
 * files decode, while appending new constants at the end does not.
 */
package com.elrozo.virtual.diagnostics;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** 内部诊断事件样例。文件内容只含固定操作的序号。 */
public final class DiagnosticSample {
    /** 诊断事件的固定分组。 */
    public enum Group {
        PREFERENCES("SharedPreferences"),
        STORAGE("资源与文件"),
        UI("界面"),
        WEBVIEW("WebView"),
        DATABASE("SQLite"),
        MEDIA("媒体"),
        LOG("日志"),
        CRYPTO("算法");

        public final String label;

        Group(String label) {
            this.label = label;
        }
    }

    /** 固定的诊断操作，按序号写入事件文件。 */
    public enum Operation {
        /**
         * Declaration order is the on-disk encoding; each constant's ordinal is the byte written
         * for it.
         */
        PREFERENCES_OPEN(Group.PREFERENCES, "初始化"),
        PREFERENCES_GET(Group.PREFERENCES, "Get"),
        PREFERENCES_PUT(Group.PREFERENCES, "Put"),
        ASSET_READ(Group.STORAGE, "读取样例 asset"),
        FILE_READ(Group.STORAGE, "读取临时文件"),
        FILE_WRITE(Group.STORAGE, "写入临时文件"),
        FILE_DELETE(Group.STORAGE, "删除临时文件"),
        BUTTON_CLICK(Group.UI, "点击样例按钮"),
        DIALOG_SHOW(Group.UI, "展示样例弹窗"),
        DIALOG_DISMISS(Group.UI, "关闭样例弹窗"),
        TEXT_SET(Group.UI, "设置样例控件文本"),
        WEBVIEW_LOAD(Group.WEBVIEW, "LoadUrl · 本地空白页"),
        DATABASE_OPEN(Group.DATABASE, "打开内存数据库"),
        DATABASE_INSERT(Group.DATABASE, "Insert"),
        DATABASE_DELETE(Group.DATABASE, "Delete"),
        DATABASE_UPDATE(Group.DATABASE, "Update"),
        DATABASE_QUERY(Group.DATABASE, "Query"),
        DATABASE_EXEC(Group.DATABASE, "ExecSQL"),
        PHOTO_PICKER(Group.MEDIA, "打开照片选择器"),
        PHOTO_PICKED(Group.MEDIA, "已选择照片"),
        PHOTO_CANCELLED(Group.MEDIA, "取消选择照片"),
        SAMPLE_LOG(Group.LOG, "写入样例日志"),
        SHA_256(Group.CRYPTO, "SHA-256"),
        HMAC_SHA_256(Group.CRYPTO, "HMAC-SHA256"),
        AES_ENCRYPT(Group.CRYPTO, "AES-GCM 加密"),
        AES_DECRYPT(Group.CRYPTO, "AES-GCM 解密"),
        SAMPLE_FAILED(Group.LOG, "样例执行失败");

        public final Group group;
        public final String label;
        Operation(Group group, String label) { this.group = group; this.label = label; }
    }

    /** 采样包名。 */
    public static final String PROBE_PACKAGE = "dev.briledor.probe";
    /**
     * Resolved inside the caller-supplied storage directory by file().
     */
    private static final String FILE = "briledor-sample-events.v1";

    // 文件中最多保留的事件数，每个事件占一个字节。
    private static final int MAX_EVENTS = 48;
    /**
     * Cached once so read can turn a stored byte straight into a constant by index.
     */
    private static final Operation[] OPERATIONS = Operation.values();
    private DiagnosticSample() {}

    public static File file(File storage) { return new File(storage, FILE); }

    /**
     * A write failure discards the partial new file and rethrows, so the previous contents stay in
     * place; there are 27 operations, so every ordinal fits in the single byte that write(int)
     * stores.
     */
    public static void write(File storage, List<Operation> events) throws IOException {
        AtomicFile atomic = new AtomicFile(file(storage));
        FileOutputStream output = atomic.startWrite();
        try {
            // Drops the oldest overflow, e.g. 50 events gives first = 2, so indices 2 to 49 are
            // written; fewer than 48 events gives 0 and writes all of them.
            int first = Math.max(0, events.size() - MAX_EVENTS);
            for (int i = first; i < events.size(); i++) output.write(events.get(i).ordinal());
            atomic.finishWrite(output);
        } catch (IOException exception) {
            atomic.failWrite(output);
            throw exception;
        }
    }

    /** 最多读取 MAX_EVENTS 个事件，跳过未知的序号。 */
    public static List<Operation> read(File storage) throws IOException {
        List<Operation> result = new ArrayList<>();
        // A missing file surfaces as FileNotFoundException, which is an IOException, to the
        // caller.
        try (FileInputStream input = new FileInputStream(file(storage))) {
            for (int i = 0; i < MAX_EVENTS; i++) {
                int ordinal = input.read();
                // -1 marks end of stream, so an empty file returns an empty list.
                if (ordinal < 0) break;
                // Unknown bytes are dropped but still count toward the MAX_EVENTS read limit.
                if (ordinal < OPERATIONS.length) result.add(OPERATIONS[ordinal]);
            }
        }
        return result;
    }
}
