/*
 * Exposes the mail operations as a singleton service over a MailDAO that takes and returns JSON
 * strings. Most public methods follow the same path: build a request object from the arguments,
 * add the configured mail address through appendEmailAddress, run the DAO call on the shared
 * static executor, parse the reply into a BD object, and hand it to the caller's MailBSCallback on
 * that worker thread. getMailCount, cancelDownload, pushFolderSync, getMailDetailBD,
 * getMailImageBD and getSingleMailAddresseeList instead call the DAO on the caller's thread.
 * getInstance must run before the first asynchronous call, because it creates both the executor
 * and the summaryQueue used to drop duplicate summary requests.
 */
package com.huawei.anyoffice.mail.bs.impl;

import android.os.Bundle;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.huawei.anyoffice.log.L;
import com.huawei.anyoffice.mail.AnyMailApplication;
import com.huawei.anyoffice.mail.activity.MailMainActivity;
import com.huawei.anyoffice.mail.activity.ReadMailActivity;
import com.huawei.anyoffice.mail.activity.WriteMailActivity;
import com.huawei.anyoffice.mail.bd.AttachmentDownloadPolicyBD;
import com.huawei.anyoffice.mail.bd.AttachmentDownloadedBD;
import com.huawei.anyoffice.mail.bd.BasicBD;
import com.huawei.anyoffice.mail.bd.ImageDownloadBD;
import com.huawei.anyoffice.mail.bd.ListBD;
import com.huawei.anyoffice.mail.bd.MailAddresseeListBD;
import com.huawei.anyoffice.mail.bd.MailCountBD;
import com.huawei.anyoffice.mail.bd.MailDefaultFoldersBD;
import com.huawei.anyoffice.mail.bd.MailDetailBD;
import com.huawei.anyoffice.mail.bd.MailFolderBD;
import com.huawei.anyoffice.mail.bd.MailListBD;
import com.huawei.anyoffice.mail.bd.MailListItemBD;
import com.huawei.anyoffice.mail.bd.MailModeBD;
import com.huawei.anyoffice.mail.bd.MailSendBD;
import com.huawei.anyoffice.mail.bd.MailStatusBD;
import com.huawei.anyoffice.mail.bd.MailSummaryBD;
import com.huawei.anyoffice.mail.bd.MailUidListBD;
import com.huawei.anyoffice.mail.bd.SaveDraftBD;
import com.huawei.anyoffice.mail.bs.MailBS;
import com.huawei.anyoffice.mail.dao.DAOFactory;
import com.huawei.anyoffice.mail.dao.MailDAO;
import com.huawei.anyoffice.mail.dao.impl.MailDAOImpl;
import com.huawei.anyoffice.mail.fragment.MailMainFragment;
import com.huawei.anyoffice.mail.fragment.ReadMailFragment;
import com.huawei.anyoffice.mail.listener.MailBSCallback;
import com.huawei.anyoffice.mail.utils.MailUtil;
import com.huawei.anyoffice.mail.utils.TrackerSendUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MailBSImpl implements MailBS {
    /**
     * Package-private so that MailLogoutRunnable in the same package can call the DAO directly; it
     * is resolved once, when the singleton is built.
     */
    MailDAO mailDAO = (MailDAO) DAOFactory.getInstance().getDAO(MailDAOImpl.class);

    /**
     * Created lazily by getInstance under the class lock, so every caller shares one instance and
     * therefore one set of synchronized callback methods.
     */
    private static MailBSImpl instance;

    /**
     * Produces plain threads with default name, priority and daemon status; no thread is marked or
     * named.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable);
        }
    };

    /**
     * Bounded at 10, which shapes the pool below: with 10 core threads, tasks 11 to 20 wait here,
     * and only then are extra threads created up to 128. For example, 25 long tasks submitted at
     * once give 10 core threads, 10 queued tasks and 5 extra threads.
     */
    private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(10);

    // when the pool and its queue are full, the task runs on a new thread of its own
    private static RejectedExecutionHandler rejectedHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            // The thread is not a pool worker, so shutdownNow neither interrupts nor waits for it.
            // ThreadPoolExecutor also calls this handler for tasks submitted after a shutdown, so
            // those tasks still run here.
            Thread t = new Thread(runnable);
            t.start();
        }
    };

    /**
     * @param bd BasicBD
     * @param callback MailBSCallback
     * @param requestCode  the mark of request
     */
    public synchronized void notifyCallback(BasicBD bd, MailBSCallback callback, int requestCode) {
        if (callback != null) {
            callback.onResult(requestCode, 0, bd);
        }
    }

    /**
     * @param bd BasicBD
     * @param callback MailBSCallback
     * @param requestCode int
     * @param tag int
     */
    public synchronized void notifyCallbackWithIndex(BasicBD bd, MailBSCallback callback, int requestCode, int tag) {
        if (callback != null) {
            callback.onResult(requestCode, tag, bd);
        }
    }

    /**
     * Shared by every request method. It stays null until the first getInstance call and is
     * rebuilt by getInstance after shutdown.
     */
    private static ExecutorService executor = null;
    /**
     * Holds the summary runnables whose replies have not yet arrived. It also serves as the lock
     * for every read and write of itself.
     */
    private static ArrayList<MyRunnable> summaryQueue = null;

    /**
     * Get single instance of MailBSImpl
     * 
     * @return instance of MailBSImpl
     */
    public synchronized static MailBSImpl getInstance() {
        if (instance == null) {
            instance = new MailBSImpl();
        }
        // A pool stopped by shutdown is replaced here. The new pool reuses the same static work
        // queue, factory and rejection handler.
        if (executor == null || executor.isShutdown() == true) {
            executor = new ThreadPoolExecutor(10, 128, 1L, TimeUnit.SECONDS, workQueue, threadFactory,
                rejectedHandler);
        }

        if (summaryQueue == null) {
            summaryQueue = new ArrayList<MyRunnable>();
        }

        return instance;
    }

    private MailBSImpl() {
    }

    /**
     * shutdownNow interrupts running workers and drops queued tasks, whose callbacks are then
     * never called. Until getInstance rebuilds the pool, every later execute call is rejected and
     * so runs on a fresh thread through rejectedHandler.
     */
    public void shutdown() {
        executor.shutdownNow();
    }

    @Override
    public void getCachedMailList(final String folderPath, final String mailType, final String displayCount,
        final MailBSCallback callback, final int requestCode, final int index, final long startTime) {
        // Only non-null arguments become keys, so the DAO sees an absent key rather than a JSON
        // null.
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "mailType", mailType);
        putIfNotNull(params, "displayCount", displayCount);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String notifyString = mailDAO.getCachedMailList(appendEmailAddress(params.toString()));
                // parseMailList returns a MailListBD even when the reply cannot be parsed, so
                // getCount below always has an object to read.
                MailListBD mailList = parseMailList(notifyString);
                // The callback runs before the timing log and tracker, so both measurements
                // include the time the callback itself takes, as well as any time the task waited
                // in the pool queue.
                notifyCallbackWithIndex(mailList, callback, requestCode, index);
                // log the time consuming of getting cached maillist
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getCachedMailList");

                // Tracker values must be strings, so the count and the elapsed milliseconds are
                // converted; the elapsed time is counted from the caller's startTime.
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("Count", mailList.getCount() + "");
                map.put("getCachedMailListTimeToken", String.valueOf(System.currentTimeMillis() - startTime));
                TrackerSendUtil.getInstance().sendTracker("Get mailList", "AnyMail", "getCachedMailList", map);
            }
        });
    }

    /**
     * Reads errorCode, maxCount and folderPath with optString, which yields an empty string for
     * absent keys, and decodes each element of items with Gson as a MailListItemBD. When items is
     * absent the list is never set on the result. On a JSONException the partly built list is
     * discarded and the fields read so far are kept.
     */
    private MailListBD parseMailList(String jsonStr) {
        Gson gson = new Gson();
        MailListBD mailListBD = new MailListBD();
        List<BasicBD> items = new ArrayList<BasicBD>();
        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
            mailListBD.setErrorCode(json.optString("errorCode"));
            mailListBD.setMaxCount(json.optString("maxCount"));
            mailListBD.setFolderPath(json.optString("folderPath"));
            JSONArray jsonArray = json.optJSONArray("items");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each element is turned back into JSON text so Gson can map it onto the bean;
                    // the loop reads the items in reply order.
                    items.add(gson.fromJson(jsonArray.get(i).toString(), MailListItemBD.class));
                }
                mailListBD.setItems(items);
            }
        } catch (JSONException e) {
            L.logWithLevel(1, "MailBSImpl - > JSONException happened when get MailItem from Json");
        }
        return mailListBD;
    }

    /**
     * Joins ids with commas and no spaces, for example ["12","15","20"] becomes "12,15,20". A null
     * list returns null, which putIfNotNull then omits, while an empty list returns an empty
     * string, which is still sent as a key.
     */
    private String joinUids(List<String> uids) {
        if (uids == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        int size = uids.size();
        for (int i = 0; i < size; i++) {
            // The separator is skipped after the last element, so no trailing comma is produced.
            sb.append(uids.get(i) + ((i != size - 1) ? "," : ""));
        }
        return sb.toString();
    }

    /**
     * Returns null for a null array and otherwise copies every element as a string in order. A
     * JSONException from getString propagates to the caller.
     */
    private List<String> parseStringList(JSONArray jsonArray) throws JSONException {
        if (jsonArray == null) {
            return null;
        }
        List<String> uids = new ArrayList<String>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            uids.add(jsonArray.getString(i));
        }
        return uids;
    }

    @Override
    public void getUidList(final String folderPath, final String mailType, final List<String> uids,
        final String displayCount, final MailBSCallback callback, final int requestCode, final int index,
        final long startTime) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "mailType", mailType);
        putIfNotNull(params, "displayCount", displayCount);
        // The uid list travels as one comma-joined string, not as a JSON array.
        putIfNotNull(params, "uids", joinUids(uids));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The reply is parsed by parseUidList, which always returns an object whose
                // strings default to empty values.
                String notifyString = mailDAO.getUidList(appendEmailAddress(params.toString()));
                // parse to UidList BD data
                MailUidListBD uidList = parseUidList(notifyString);
                notifyCallbackWithIndex(uidList, callback, requestCode, index);
                // log the time consuming of getting uid list
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getUidList");

                // send tracker for uid list
                HashMap<String, String> map = new HashMap<String, String>();

                map.put("getUidListTimeToken", String.valueOf(System.currentTimeMillis() - startTime));
                // The count entry is added only when a uid list is present on the result.
                if (uidList.getUids() != null) {
                    // get uid list successfully
                    map.put("count", uidList.getUids().size() + "");
                }
                TrackerSendUtil.getInstance().sendTracker("Get mailList", "AnyMail", "getUidList", map);
            }
        });
    }

    /**
     * Parses the request JSON, adds an emailAddress key taken from the mail server settings, and
     * returns the new text. Callers that pass an empty string take the fallback branch, so their
     * request holds only emailAddress, or is an empty string when no address is configured. An
     * existing emailAddress key is overwritten by the configured one.
     */
    final String appendEmailAddress(String json) {
        String retJson = "";
        String emailAddress = SettingsBSImpl.getInstance().getMailServerSettings().getMailAddress();
        try {
            JSONObject jsonObj = new JSONObject(json);
            if (emailAddress != null) {
                jsonObj.put("emailAddress", emailAddress);
            }
            // org.json escapes forward slashes when it serializes, so a folder path such as
            // INBOX/Work would leave as INBOX\/Work; the replace restores the plain slash before
            // the string reaches the DAO.
            retJson = jsonObj.toString().replace("\\/", "/");
        } catch (JSONException e) {
            // Reached when the input is not a JSON object, such as the empty string. The original
            // request content is discarded and only the address is sent.
            JSONObject jsonObj = new JSONObject();
            if (emailAddress != null) {
                try {
                    jsonObj.put("emailAddress", emailAddress);
                } catch (JSONException e1) {
                    // Returns the empty string already held in retJson.
                    return retJson;
                }
                retJson = jsonObj.toString();
            }
        }
        return retJson;
    }

    /**
     * Starts from empty strings and an empty list, and applies them with setters only after
     * parsing, so fields read before a failure are kept. For example, the reply
     * {"errorCode":"0","folderPath":"INBOX"} has no uids, so getJSONArray throws; the result still
     * has errorCode "0" and folderPath "INBOX", with an empty uid list.
     */
    private MailUidListBD parseUidList(String retUid) {
        JSONObject jsonObj;
        String errorCode = "";
        String folderPath = "";
        String maxCount = "";
        List<String> uids = new ArrayList<String>();
        MailUidListBD uidList = new MailUidListBD();
        try {
            jsonObj = new JSONObject(retUid);
            errorCode = jsonObj.optString("errorCode");
            folderPath = jsonObj.optString("folderPath");
            maxCount = jsonObj.optString("maxCount");
            // getJSONArray is strict, unlike the optJSONArray calls elsewhere, so a missing or
            // non-array uids value goes to the catch block.
            JSONArray jsonArray = jsonObj.getJSONArray("uids");
            uids = parseStringList(jsonArray);
        } catch (JSONException e) {
            L.logWithLevel(1, "MailBSImpl getUidListFromJson JSONException error.");
        }
        uidList.setErrorCode(errorCode);
        uidList.setFolderPath(folderPath);
        uidList.setMaxCount(maxCount);
        uidList.setUids(uids);
        return uidList;
    }

    @Override
    public void getSpecificMailList(final String folderPath, final String mailType, final List<String> uids,
        final MailBSCallback callback, final int requestCode, final int index, final long startTime) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "mailType", mailType);
        putIfNotNull(params, "uids", joinUids(uids));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retSpecificMailList = mailDAO.getSpecificMailList(appendEmailAddress(params.toString()));
                MailListBD mailList = parseMailList(retSpecificMailList);
                notifyCallbackWithIndex(mailList, callback, requestCode, index);
                // log the time consuming of getting specific maillist
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getSpecificMailList");

                HashMap<String, String> map = new HashMap<String, String>();
                map.put("getSpecificMailListToken", String.valueOf(System.currentTimeMillis() - startTime));
                map.put("count", mailList.getCount() + "");
                TrackerSendUtil.getInstance().sendTracker("Get mailList", "AnyMail", "getSpecificMailList", map);
            }
        });
    }

    /**
     * Same request shape as getSpecificMailList, but the reply is parsed as status entries and no
     * tracker event is sent.
     */
    @Override
    public void getUpdateStatus(final String folderPath, final String mailType, final List<String> uids,
        final MailBSCallback callback, final int requestCode, final int index, final long startTime) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "mailType", mailType);
        putIfNotNull(params, "uids", joinUids(uids));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retUpdateStatus = mailDAO.getUpdateStatus(appendEmailAddress(params.toString()));
                // parseUpdateStatus returns a MailListBD whose items are MailStatusBD objects, not
                // MailListItemBD.
                MailListBD mailList = parseUpdateStatus(retUpdateStatus);
                notifyCallbackWithIndex(mailList, callback, requestCode, index);
                // log the time consuming of getting update status
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getUpdateStatus");
            }
        });
    }

    /**
     * Reads errorCode, folderPath, mailType and isContinue, but not maxCount, and decodes each
     * non-null element of items as a MailStatusBD. Items are set only when the array exists, and a
     * JSONException leaves the fields already set in place.
     */
    private MailListBD parseUpdateStatus(String retUpdateStatus) {
        JSONObject jsonObj;
        MailListBD mailList = new MailListBD();
        Gson gson = new Gson();
        List<BasicBD> items = new ArrayList<BasicBD>();
        try {
            jsonObj = new JSONObject(retUpdateStatus);
            mailList.setErrorCode(jsonObj.optString("errorCode"));
            mailList.setFolderPath(jsonObj.optString("folderPath"));
            mailList.setMailType(jsonObj.optString("mailType"));
            mailList.setIsContinue(jsonObj.optString("isContinue"));
            JSONArray jsonArray = jsonObj.optJSONArray("items");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // opt returns null only for an index outside the array, so this check skips
                    // gaps without throwing where get would.
                    if (jsonArray.opt(i) != null) {
                        items.add(gson.fromJson(jsonArray.opt(i).toString(), MailStatusBD.class));
                    }
                }
                mailList.setItems(items);
            }
        } catch (JSONException e) {
            L.logWithLevel(1, "MailBSImpl getUpdateStatusFromJson JSONException error.");
        }

        return mailList;
    }

    /**
     * Pages older mail using minUid, count and currentShowCount, each sent only when non-null. The
     * result goes through notifyCallback, so the tag is 0, and nothing is timed or tracked.
     */
    @Override
    public void getElderMailList(final String folderPath, final String mailType, final String minUid,
        final String count, final String currentShowCount, final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "mailType", mailType);
        putIfNotNull(params, "minUid", minUid);
        putIfNotNull(params, "count", count);
        putIfNotNull(params, "currentShowCount", currentShowCount);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retElderMailList = mailDAO.getElderMailList(appendEmailAddress(params.toString()));
                MailListBD mailList = parseMailList(retElderMailList);
                notifyCallback(mailList, callback, requestCode);
            }
        });
    }

    /**
     * Unlike putIfNotNull, addProperty is used directly here, so a null folderPath or uid is sent
     * as a key with a JSON null value.
     */
    @Override
    public void getMailCountAsync(final String folderPath, final String uid, final MailBSCallback callback,
        final int requestCode, final long startTime) {
        final JsonObject params = new JsonObject();
        params.addProperty("folderPath", folderPath);
        params.addProperty("uid", uid);

        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retCountJson = mailDAO.getMailCount(appendEmailAddress(params.toString()));
                // Gson returns null for a null or empty reply, and that null is passed on to the
                // callback unchanged.
                MailCountBD bd = gson.fromJson(retCountJson, MailCountBD.class);
                notifyCallback(bd, callback, requestCode);
                // log the time consuming of getting mail count
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getMailCount");
            }
        });
    }

    /**
     * Runs the DAO call on the caller's thread and may return null when the reply is empty,
     * because there is no fallback object.
     */
    @Override
    public MailCountBD getMailCount(String folderPath, String uid) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("folderPath", folderPath);
        jsonObject.addProperty("uid", uid);
        MailCountBD bd;
        Gson gson = new Gson();
        String retCountJson = mailDAO.getMailCount(appendEmailAddress(jsonObject.toString()));
        bd = gson.fromJson(retCountJson, MailCountBD.class);
        return bd;
    }

    /**
     * Builds one MyRunnable per uid and submits it only if no runnable for the same uid is still
     * in summaryQueue. The check and the add happen inside one synchronized block, so two threads
     * asking for the same uid cannot both get through.
     */
    @Override
    public void getMailSummary(final String folderPath, final String uid, final MailBSCallback callback,
        final int requestCode, final long startTime) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "uid", uid);
        final Gson gson = new Gson();
        // While a summary for a uid is pending, further requests for that uid are dropped and
        // their callbacks get nothing. The pending entry is removed in MyRunnable.run once the
        // reply arrives, whatever the reply holds.
        synchronized (summaryQueue) {
            L.infoWithTag("MailBSImpl", "MailBSImpl->getMailSummary getSumaryQueue size = "
                + summaryQueue.size());
            // The empty-queue branch skips the scan and is the only branch that logs the elapsed
            // time, measured up to submission rather than to the reply.
            if (summaryQueue.size() > 0) {
                // skip the request if a summary for this uid is already pending
                boolean isExistInList = false;
                for (MyRunnable runnable : summaryQueue) {
                    // A null uid argument never equals a pending uid, so requests with a null uid
                    // are never treated as duplicates.
                    if (runnable.getUid().equals(uid)) {
                        isExistInList = true;
                        break;
                    }
                }
                L.infoWithTag("MailBSImpl", "MailBSImpl->getMailSummary isExistInList = " + isExistInList);
                if (!isExistInList) {
                    MyRunnable runnable = new MyRunnable(uid, gson, params, callback, requestCode, startTime);
                    summaryQueue.add(runnable);
                    executor.execute(runnable);
                }
            } else {
                MyRunnable runnable = new MyRunnable(uid, gson, params, callback, requestCode, startTime);
                summaryQueue.add(runnable);
                executor.execute(runnable);
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getMailSummary");
            }
        }
    }

    /**
     * Leaves a null value out entirely; methods that call addProperty directly send a JSON null
     * instead.
     */
    private void putIfNotNull(JsonObject params, String key, String value) {
        if (value != null) {
            params.addProperty(key, value);
        }
    }

    /**
     * A non-static inner class, so run uses the enclosing singleton's mailDAO, appendEmailAddress
     * and notifyCallback. Its uid is the key that getMailSummary uses to spot duplicates.
     */
    public class MyRunnable implements Runnable {

        private String uid = "";
        private Gson gson;
        private JsonObject params;
        private MailBSCallback callback;
        /**
         * Holds the requestCode passed by getMailSummary, which run hands to notifyCallback as the
         * request code.
         */
        private int index;
        private long startTime;

        public MyRunnable(String uid, Gson gson, JsonObject params, MailBSCallback callback, int index, long startTime) {
            this.uid = uid;
            this.gson = gson;
            this.params = params;
            this.callback = callback;
            this.index = index;
            this.startTime = startTime;
        }

        public String getUid() {
            return uid;
        }

        /**
         * Fetches and parses the summary, removes the pending entry, then calls the callback.
         * Removal happens before the callback so that a request for the same uid made from inside
         * the callback is accepted rather than skipped.
         */
        @Override
        public void run() {
            String retMailSummary = mailDAO.getMailSummary(appendEmailAddress(params.toString()));
            MailSummaryBD summaryResult = gson.fromJson(retMailSummary, MailSummaryBD.class);

            // A missing summary is replaced by an empty MailSummaryBD, so this callback never
            // receives null.
            if (summaryResult != null) {
                // Removes the first pending entry whose uid matches the uid in the reply, which
                // may be another runnable if the reply names a different uid.
                if (summaryQueue != null) {
                    synchronized (summaryQueue) {
                        Iterator<MyRunnable> it = summaryQueue.iterator();
                        while (it.hasNext()) {
                            MyRunnable tmp = it.next();
                            String uid = tmp.getUid();
                            L.infoWithTag("MailBSImpl", "the summaryresult uid = " + summaryResult.getUid()
                                + " has uid = " + uid);
                            // A reply with a null uid never matches, so no entry is removed in
                            // this loop.
                            if (uid.equals(summaryResult.getUid())) {
                                it.remove();
                                break;
                            }
                        }
                    }
                }
            } else {
                summaryResult = new MailSummaryBD();
            }

            // MyRunnable does not override equals, so this removes this exact object. If the loop
            // above already removed it, the call has no effect; either way this runnable never
            // stays pending after run.
            synchronized (summaryQueue) {
                summaryQueue.remove(this);
            }

            notifyCallback(summaryResult, callback, index);

            MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl MyRunnable -> getMailSummary");
        }
    }

    /**
     * Uses org.json rather than Gson for the request, so searchKeys becomes a JSON array instead
     * of a comma-joined string. The maxCount argument is sent under the key count.
     */
    @Override
    public void searchLocalMail(final String folder, final String type, final String searchType,
        final List<String> searchKeys, final String maxCount, final MailBSCallback callback, final int requestCode) {
        final JSONObject params = new JSONObject();

        try {
            // org.json put with a null value removes the key, so null arguments are omitted here
            // just as putIfNotNull omits them.
            params.put("folderPath", folder);
            params.put("mailType", type);
            params.put("searchType", searchType);
            params.put("count", maxCount);

            JSONArray searchKeysList = new JSONArray();
            // The keys are copied in list order into the JSON array.
            int lenOfSearch = searchKeys.size();
            for (int i = 0; i < lenOfSearch; i++) {
                searchKeysList.put(searchKeys.get(i));
            }

            params.put("searchKey", searchKeysList);
        } catch (JSONException e) {
            L.logWithLevel(1, "MailBSImpl -> searchLocalMail JSONException");
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String notifyString = mailDAO.searchLocalMail(appendEmailAddress(params.toString()));
                MailListBD searchLocalMailBD = parseSearchResult(notifyString);
                notifyCallback(searchLocalMailBD, callback, requestCode);
            }
        });
    }

    /**
     * Collects every field into local defaults and applies them at the end, so a parse failure
     * still leaves empty strings rather than nulls. Non-null items are decoded as MailListItemBD,
     * and the list is set only when the array exists.
     */
    private MailListBD parseSearchResult(String searchResult) {
        JSONObject jsonObj;
        String errorCode = "", folderPath = "", mailType = "";
        String searchType = "", searchKey = "";
        List<BasicBD> items = new ArrayList<BasicBD>();
        Gson gson = new Gson();
        MailListBD searchLocalMailBD = new MailListBD();
        try {
            jsonObj = new JSONObject(searchResult);
            errorCode = jsonObj.optString("errorCode");
            folderPath = jsonObj.optString("folderPath");
            mailType = jsonObj.optString("mailType");
            searchType = jsonObj.optString("searchType");
            // optString turns a non-string value into its JSON text, so an array under searchKey
            // arrives here as one string.
            searchKey = jsonObj.optString("searchKey");
            JSONArray jsonArray = jsonObj.optJSONArray("items");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.opt(i) != null) {
                        items.add(gson.fromJson(jsonArray.opt(i).toString(), MailListItemBD.class));
                    }
                }
                searchLocalMailBD.setItems(items);
            }
        } catch (JSONException e) {
            L.logWithLevel(1, "MailBSImpl getSearchLocalMailFromJson JSONExcetpion error.");
        }
        searchLocalMailBD.setErrorCode(errorCode);
        searchLocalMailBD.setFolderPath(folderPath);
        searchLocalMailBD.setMailType(mailType);
        searchLocalMailBD.setSearchKey(searchKey);
        searchLocalMailBD.setSearchType(searchType);
        return searchLocalMailBD;
    }

    /**
     * The request is built with addProperty, so null arguments are sent as JSON nulls. A null or
     * empty reply reaches the callback as null, unlike the synchronous getMailDetailBD, which
     * substitutes an empty object.
     */
    @Override
    public void getMailDetail(final String folderPath, final String uid, final String fastFetch, final String loadMIME,
        final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        params.addProperty("folderPath", folderPath);
        params.addProperty("uid", uid);
        params.addProperty("fastFetch", fastFetch);
        params.addProperty("loadMIME", loadMIME);
        Gson gson = new Gson();
        final Gson finalGson = gson;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retMailDetail = mailDAO.getMailDetail(appendEmailAddress(params.toString()));
                // Only the Gson copy finalGson is captured by the runnable; the parse happens on
                // the worker thread.
                MailDetailBD detailBD = finalGson.fromJson(retMailDetail, MailDetailBD.class);
                notifyCallback(detailBD, callback, requestCode);
            }
        });
    }

    /**
     * Asynchronous twin of getMailImageBD; here a null or empty reply is passed to the callback as
     * null, with no request index set.
     */
    @Override
    public void getMailImage(final String folderPath, final String uid, final MailBSCallback callback,
        final int requestCode) {
        final JsonObject params = new JsonObject();
        params.addProperty("folderPath", folderPath);
        params.addProperty("uid", uid);
        Gson gson = new Gson();
        final Gson finalGson = gson;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retImageJson = mailDAO.getMailImage(appendEmailAddress(params.toString()));
                ImageDownloadBD imageBd = finalGson.fromJson(retImageJson, ImageDownloadBD.class);
                notifyCallback(imageBd, callback, requestCode);
            }
        });
    }

    /**
     * Sends only the non-null folderPath and uid and decodes the reply as a MailModeBD; a null
     * result is passed on as is.
     */
    @Override
    public void enterEditMail(final String folderPath, final String uid, final MailBSCallback callback,
        final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "uid", uid);
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retMailBody = mailDAO.enterEditMail(appendEmailAddress(params.toString()));
                MailModeBD enterEditMailBD = gson.fromJson(retMailBody, MailModeBD.class);
                notifyCallback(enterEditMailBD, callback, requestCode);
            }
        });
    }

    /**
     * Pairs with enterEditMail on the same folder and uid; the reply is read only as a BasicBD.
     */
    @Override
    public void leaveEditMail(final String folderPath, final String uid, final MailBSCallback callback,
        final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "uid", uid);
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.leaveEditMail(appendEmailAddress(params.toString()));
                BasicBD leaveEditMailBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(leaveEditMailBD, callback, requestCode);
            }
        });
    }

    @Override
    public void getAttachDownloadPolicy(final MailBSCallback callback, final int requestCode, final long startTime) {
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The empty string makes appendEmailAddress send a request that holds only the
                // email address.
                String retAttachPolicy = mailDAO.getAttachDownloadPolicy(appendEmailAddress(""));
                AttachmentDownloadPolicyBD policyBD = gson.fromJson(retAttachPolicy,
                    AttachmentDownloadPolicyBD.class);
                notifyCallback(policyBD, callback, requestCode);
                // log the time consuming of getting attachment download policy
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getAttachDownloadPolicy");
            }
        });
    }

    /**
     * Downloads one attachment on a worker thread and routes the parsed reply by the callback's
     * type. A null parse result is logged and no callback is called.
     */
    @Override
    public void getAttachment(final String folderPath, final String uid, final String fileName, final String attachId,
        final String fileNewName, final String path, final MailBSCallback callback, final int requestCode) {

        L.infoWithTag("Attachment",
            "MailBSImpl->getAttachment thread id = " + Thread.currentThread().getId());

        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "uid", uid);
        putIfNotNull(params, "fileName", fileName);
        // The request key is attachID, with capital ID, while the Java parameter is attachId.
        putIfNotNull(params, "attachID", attachId);
        putIfNotNull(params, "fileNewName", fileNewName);
        putIfNotNull(params, "path", path);

        Message msg = new Message();
        msg.what = 1008;
        Bundle bundle = new Bundle();
        bundle.putString("attachId", attachId);
        msg.obj = callback;
        msg.setData(bundle);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                L.infoWithTag("Attachment",
                    "MailBSImpl->getAttachment mExecutorService.execute thread id = "
                        + Thread.currentThread().getId());
                Gson gson = new Gson();
                String retAttachJson = mailDAO.getAttachment(appendEmailAddress(params.toString()));
                AttachmentDownloadedBD attachmentDownloadBD = gson.fromJson(retAttachJson,
                    AttachmentDownloadedBD.class);
                if (attachmentDownloadBD != null) {
                    L.infoWithTag("UI_MAIL_WR", "MailBSImpl -> getAttachment attachmentDownloadBD ");
                    // ReadMailFragment callbacks go to readMailAttachmentResponse; every other
                    // callback is handled as a WriteMailActivity, which
                    // writeMailAttachmentResponse casts it to.
                    if (callback instanceof ReadMailFragment) {
                        L.infoWithTag("UI_MAIL_WR",
                            "MailBSImpl -> getAttachment current interface is ReadMailFragment");
                        readMailAttachmentResponse(callback, attachmentDownloadBD, requestCode);
                    } else {
                        L.infoWithTag("UI_MAIL_WR",
                            "MailBSImpl -> getAttachment current interface is WriteMailActivity");
                        writeMailAttachmentResponse(callback, attachmentDownloadBD, requestCode);
                    }
                } else {
                    L.logWithLevel(1, "MailBSImpl->getAttachment attachmentDownloadBD is null");
                }
            }
        });
    }

    /**
     * Runs the cancel request on the caller's thread and reports straight to the screen object
     * rather than through notifyCallback. pdfFlag is passed only to ReadMailFragment; callbacks of
     * other types receive nothing.
     */
    @Override
    public void cancelDownload(String attachId, MailBSCallback callback, boolean pdfFlag) {
        JsonObject jsonObj = new JsonObject();
        putIfNotNull(jsonObj, "attachID", attachId);
        Gson gson = new Gson();
        String cancelDownloadRet = mailDAO.cancelDownload(appendEmailAddress(jsonObj.toString()));
        // Gson gives null for a null or empty reply, and that null is passed to the screen method
        // unchanged.
        BasicBD res = gson.fromJson(cancelDownloadRet, BasicBD.class);
        if (callback instanceof ReadMailFragment) {
            ((ReadMailFragment) callback).onCancelDownload(res, pdfFlag);
        } else if (callback instanceof WriteMailActivity) {
            ((WriteMailActivity) callback).onCancelAttachmentDownloaded(res);
        }
        L.infoWithTag("Attachment", "MailBSImpl -> cancelDownload end");
    }

    /**
     * The uids are comma-joined by joinUids, and flag is sent only when non-null; the reply is
     * decoded as a plain BasicBD.
     */
    @Override
    public void markRead(final String folderPath, final List<String> uids, final String flag,
        final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "uids", joinUids(uids));
        putIfNotNull(params, "flag", flag);
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.markRead(appendEmailAddress(params.toString()));
                BasicBD markReadBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(markReadBD, callback, requestCode);
            }
        });
    }

    /**
     * Same request shape as markRead, with the flag under the key starFlag.
     */
    @Override
    public void markStar(final String folderPath, final List<String> uids, final String starFlag,
        final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "uids", joinUids(uids));
        putIfNotNull(params, "starFlag", starFlag);
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.markStar(appendEmailAddress(params.toString()));
                BasicBD markStarBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(markStarBD, callback, requestCode);
            }
        });
    }

    @Override
    public void moveMail(final String srcFolderPath, final String dstFolderPath, final List<String> uids,
        final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        // These keys are spelled srcfolderPath and dstfolderPath, with a lowercase f, unlike
        // folderPath elsewhere.
        putIfNotNull(params, "srcfolderPath", srcFolderPath);
        putIfNotNull(params, "dstfolderPath", dstFolderPath);
        putIfNotNull(params, "uids", joinUids(uids));
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.moveMail(appendEmailAddress(params.toString()));
                BasicBD moveMailBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(moveMailBD, callback, requestCode);
            }
        });
    }

    /**
     * Deletes the listed uids from one folder; a null list omits the uids key entirely.
     */
    @Override
    public void deleteMail(final String folderPath, final List<String> uids, final MailBSCallback callback,
        final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "uids", joinUids(uids));
        Gson gson = new Gson();
        final Gson finalGson = gson;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.deleteMail(appendEmailAddress(params.toString()));
                BasicBD deleteMailBD = finalGson.fromJson(retJson, BasicBD.class);
                notifyCallback(deleteMailBD, callback, requestCode);
            }
        });
    }

    @Override
    public void sendMail(final MailSendBD mailSend, final MailBSCallback callback, final int requestCode) {
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Gson serializes the whole MailSendBD, leaving out its null fields, and
                // appendEmailAddress then adds or replaces emailAddress in that JSON.
                String retJson = mailDAO.sendMail(appendEmailAddress(gson.toJson(mailSend)));
                BasicBD sendMailBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(sendMailBD, callback, requestCode);
            }
        });
    }

    /**
     * Stores the draft through the DAO's updateDraft call and stamps the autoSave flag onto the
     * parsed result, so the callback receives the flag together with the reply.
     */
    @Override
    public void saveDraft(final MailSendBD mailSend, final MailBSCallback callback, final int requestCode,
        final boolean autoSave) {
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            private boolean autoSaveDraft;

            @Override
            public void run() {
                autoSaveDraft = autoSave;
                String retJson = mailDAO.updateDraft(appendEmailAddress(gson.toJson(mailSend)));
                SaveDraftBD saveDraftBD = gson.fromJson(retJson, SaveDraftBD.class);
                // A null result is only logged, so the callback is never called for an empty
                // reply.
                if (saveDraftBD != null) {
                    saveDraftBD.setAutoSaveDraft(autoSaveDraft);
                    notifyCallback(saveDraftBD, callback, requestCode);
                } else {
                    L.logWithLevel(1, "saveDraftBD is null");
                }
            }
        });
    }

    /**
     * Requires the callback to be a MailMainFragment attached to an activity, since it reaches the
     * application object through it. The DAO call, the callback and the flag changes all run while
     * holding the application lock.
     */
    @Override
    public void getMailboxInfo(final MailBSCallback callback, final int requestCode, final long startTime) {
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final MailMainFragment fragment = (MailMainFragment) callback;
                final AnyMailApplication app = (AnyMailApplication) fragment.getActivity().getApplication();
                // Other threads that synchronize on the same lock are blocked until the whole
                // fetch and callback have finished.
                synchronized (app.getLock()) {
                    // The flag stays true for the whole DAO call and callback and is cleared
                    // before waiting threads are woken.
                    app.setMobileAvailable(true);
                    String retJson = mailDAO.getMailboxInfo(appendEmailAddress(""));
                    MailDefaultFoldersBD getMailboxInfoBD = gson.fromJson(retJson, MailDefaultFoldersBD.class);
                    notifyCallback(getMailboxInfoBD, callback, requestCode);
                    // log the time consuming of getting mail box info
                    MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getMailboxInfo");
                    app.setMobileAvailable(false);
                    // notifyAll must run inside the synchronized block that owns the lock, or it
                    // throws IllegalMonitorStateException.
                    app.getLock().notifyAll();
                }
            }
        });
    }

    /**
     * Uses the same folder parser as getRemoteFolderList; only the DAO call differs.
     */
    @Override
    public void getLocalFolderList(final MailBSCallback callback, final int requestCode, final long startTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.getLocalFolderList(appendEmailAddress(""));
                ListBD localFolderBD = parseFolderList(retJson);
                notifyCallback(localFolderBD, callback, requestCode);
                // log the time consuming of getting local folder list
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getLocalFolderList");
            }
        });
    }

    /**
     * Reads only errorCode and items, decoding each element as a MailFolderBD. Items are set only
     * when the array exists, and a parse failure leaves the list unset.
     */
    private ListBD parseFolderList(String jsonStr) {
        JSONObject jsonObj;
        ListBD folderList = new ListBD();
        Gson gson = new Gson();
        List<BasicBD> items = new ArrayList<BasicBD>();
        try {
            jsonObj = new JSONObject(jsonStr);
            folderList.setErrorCode(jsonObj.optString("errorCode"));
            JSONArray jsonArray = jsonObj.optJSONArray("items");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    items.add(gson.fromJson(jsonArray.get(i).toString(), MailFolderBD.class));
                }
                folderList.setItems(items);
            }
        } catch (JSONException e) {
            L.logWithLevel(1, "MailBSImpl getLocalFolderListFromJson JSONException error.");
        }
        return folderList;
    }

    @Override
    public void getRemoteFolderList(final MailBSCallback callback, final int requestCode, final long startTime) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.getRemoteFolderList(appendEmailAddress(""));
                ListBD remoteFolderBD = parseFolderList(retJson);
                notifyCallback(remoteFolderBD, callback, requestCode);
                // log the time consuming of getting remote folder list
                MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getRemoteFolderList");
            }
        });
    }

    /**
     * The flag is sent under the key subscribeFlag.
     */
    @Override
    public void subscribeFolder(final String folderPath, final String flag, final MailBSCallback callback,
        final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "subscribeFlag", flag);
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.subscribeFolder(appendEmailAddress(params.toString()));
                BasicBD subscribeFolderBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(subscribeFolderBD, callback, requestCode);
            }
        });
    }

    @Override
    public void pushFolder(final String folderPath, final String pushFlag, final MailBSCallback callback,
        final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "pushFlag", pushFlag);
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.pushFolder(appendEmailAddress(params.toString()));
                BasicBD pushFolderBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(pushFolderBD, callback, requestCode);
            }
        });
    }

    /**
     * Synchronous twin of pushFolder, not part of the interface. It returns null when the reply is
     * empty, since Gson gives null for such input.
     */
    public BasicBD pushFolderSync(String folderPath, String pushFlag) {
        JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        putIfNotNull(params, "pushFlag", pushFlag);
        return new Gson().fromJson(mailDAO.pushFolder(appendEmailAddress(params.toString())), BasicBD.class);
    }

    @Override
    public void favouriteFolder(final List<String> folders, final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        // Folder paths are comma-joined with joinUids, for example ["INBOX","Sent"] becomes
        // "INBOX,Sent", so a path containing a comma cannot be told apart from two paths.
        putIfNotNull(params, "folders", joinUids(folders));
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.favouriteFolder(appendEmailAddress(params.toString()));
                BasicBD favouriteFolderBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(favouriteFolderBD, callback, requestCode);
            }
        });
    }

    /**
     * Sends only the folderPath, omitted when null, and reports the reply as a plain BasicBD.
     */
    @Override
    public void newFolder(final String folderPath, final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.newFolder(appendEmailAddress(params.toString()));
                BasicBD newFolderBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(newFolderBD, callback, requestCode);
            }
        });
    }

    /**
     * Same request shape as newFolder, sent through the DAO's deleteFolder call.
     */
    @Override
    public void deleteFolder(final String folderPath, final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        putIfNotNull(params, "folderPath", folderPath);
        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retJson = mailDAO.deleteFolder(appendEmailAddress(params.toString()));
                BasicBD deleteFolderBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(deleteFolderBD, callback, requestCode);
            }
        });
    }

    /**
     * All four arguments go in through addProperty, so nulls are sent as JSON nulls.
     */
    @Override
    public void processCalendarMail(final String folderPath, final String uid, final String id,
        final String dealType, final MailBSCallback callback, final int requestCode) {
        final JsonObject params = new JsonObject();
        params.addProperty("folderPath", folderPath);
        params.addProperty("uid", uid);
        params.addProperty("id", id);
        params.addProperty("dealType", dealType);

        final Gson gson = new Gson();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike the other requests, this one skips appendEmailAddress, so it carries no
                // emailAddress key and keeps Gson's own escaping.
                String retJson = mailDAO.processCalendarMail(params.toString());
                BasicBD processCalendarMailBD = gson.fromJson(retJson, BasicBD.class);
                notifyCallback(processCalendarMailBD, callback, requestCode);
            }
        });
    }

    /**
     * Synchronous; the DAO runs on the caller's thread. A null or empty reply yields an empty
     * MailDetailBD.
     */
    @Override
    public MailDetailBD getMailDetailBD(String folderPath, String uid, String fastFetch, String loadMIME,
        int requestIndex, long startTime) {
        JsonObject params = new JsonObject();
        params.addProperty("folderPath", folderPath);
        params.addProperty("uid", uid);
        params.addProperty("fastFetch", fastFetch);
        params.addProperty("loadMIME", loadMIME);
        Gson gson = new Gson();
        String retMailDetail = mailDAO.getMailDetail(appendEmailAddress(params.toString()));
        MailDetailBD detailBD = gson.fromJson(retMailDetail, MailDetailBD.class);
        if (detailBD == null) {
            detailBD = new MailDetailBD();
        }
        // The time is logged before the index is stamped, and it counts from the caller's
        // startTime.
        MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getMailDetailBD");
        // The request index is stored on the result, so a caller with several loads in flight can
        // match each reply to its request.
        detailBD.setMailDetailRequestIndex(requestIndex);
        return detailBD;
    }

    /**
     * Synchronous. A null or empty reply yields an empty ImageDownloadBD before the index is set.
     */
    @Override
    public ImageDownloadBD getMailImageBD(String folderPath, String uid, int requestIndex, long startTime) {
        JsonObject params = new JsonObject();
        params.addProperty("folderPath", folderPath);
        params.addProperty("uid", uid);
        Gson gson = new Gson();
        String retImageJson = mailDAO.getMailImage(appendEmailAddress(params.toString()));
        ImageDownloadBD imageBd = gson.fromJson(retImageJson, ImageDownloadBD.class);
        if (imageBd == null) {
            imageBd = new ImageDownloadBD();
        }
        // Stamped after the null check, so the index is also present on the empty fallback object.
        imageBd.setMailImageRequestIndex(requestIndex);
        MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getMailPicture");
        return imageBd;
    }

    /**
     * Drops the result when the reading screen for the current layout is gone: on phones
     * ReadMailActivity must still have screen info, on tablets the main fragment must still hold a
     * read fragment.
     */
    private void readMailAttachmentResponse(MailBSCallback callback, AttachmentDownloadedBD attachJson,
        int requestCode) {
        // the reading screen may already be gone when the download finishes
        if (MailMainActivity.isPhone()) {
            if (ReadMailActivity.initScreenInfo() == null) {
                L.logWithLevel(1, "MailBSImpl -> readMailAttachmentDownloadResponse phone is null.");
                return;
            }
        } else if (MailMainFragment.getReadMailFragment() == null) {
            L.logWithLevel(1, "MailBSImpl -> readMailAttachmentDownloadResponse pad is null.");
            return;
        }
        ReadMailFragment readMailFragment = (ReadMailFragment) callback;
        String errorCode = attachJson.getErrorCode();
        L.infoWithTag("UI_MAIL_WR", "MailBSImpl -> readMailAttachmentDownloadResponse errorCode = " + errorCode);
        // Only "0" goes through notifyCallback; the listed codes go to onAttachmentFailure, and
        // any other code is only logged.
        if (errorCode.equals("0")) {
            notifyCallback(attachJson, callback, requestCode);
        } else if (errorCode.equals("1007") || errorCode.equals("7002") || errorCode.equals("10028")
            || errorCode.equals("1003") || errorCode.equals("1") || "10003".equals(errorCode)) {
            readMailFragment.onAttachmentFailure(errorCode);
        }
    }

    /**
     * Same code split as readMailAttachmentResponse, but with no check that the screen still
     * exists, and failures go to postAttachmentFailure.
     */
    private void writeMailAttachmentResponse(MailBSCallback callback, AttachmentDownloadedBD attachJson,
        int requestCode) {
        WriteMailActivity writeMailActivity = (WriteMailActivity) callback;
        String errorCode = attachJson.getErrorCode();
        L.infoWithTag("UI_MAIL_WR", "MailBSImpl -> writeMailAttachmentDownloadResponse errorCode = " + errorCode);
        if (errorCode.equals("0")) {
            notifyCallback(attachJson, callback, requestCode);
        } else if (errorCode.equals("1007") || errorCode.equals("7002") || errorCode.equals("10028")
            || errorCode.equals("1003") || errorCode.equals("1") || "10003".equals(errorCode)) {
            writeMailActivity.postAttachmentFailure(errorCode);
        }
    }

    /**
     * srcFolder is not part of the request; it is copied onto the result together with index. A
     * null or empty reply becomes an empty MailAddresseeListBD, so the callback always receives an
     * object.
     */
    @Override
    public void getMailAddresseeList(String folderPath, String srcFolder, String mailType, List<String> uids,
        final MailBSCallback callback, final int requestCode, final int index, String packAddresseeListType) {
        final JsonObject params = new JsonObject();
        params.addProperty("folderPath", folderPath);
        params.addProperty("mailType", mailType);
        // addProperty with a null uid list sends uids as a JSON null rather than omitting it.
        params.addProperty("uids", joinUids(uids));
        params.addProperty("packAddresseeListType", packAddresseeListType);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                String retAddress = mailDAO.getMailAddresseeList(appendEmailAddress(params.toString()));
                MailAddresseeListBD addressBD = new Gson().fromJson(retAddress, MailAddresseeListBD.class);
                if (addressBD == null) {
                    addressBD = new MailAddresseeListBD();
                }
                addressBD.setIndex(index);
                addressBD.setSrcFolder(srcFolder);
                notifyCallback(addressBD, callback, requestCode);
            }
        });
    }

    /**
     * Synchronous variant of getMailAddresseeList: it times only the DAO call, sets no index or
     * source folder, and returns null for an empty reply.
     */
    @Override
    public MailAddresseeListBD getSingleMailAddresseeList(String folderPath, String mailType, List<String> uids,
        String packAddresseeListType) {
        L.infoWithTag("UI_MAIL_LIST", "MailBSImpl -> getSingleMailAddresseeList");

        JsonObject params = new JsonObject();
        params.addProperty("folderPath", folderPath);
        params.addProperty("mailType", mailType);
        params.addProperty("uids", joinUids(uids));
        params.addProperty("packAddresseeListType", packAddresseeListType);

        long startTime = System.currentTimeMillis();
        String retAddress = mailDAO.getMailAddresseeList(appendEmailAddress(params.toString()));
        MailUtil.getInstance().logElapsedTime(startTime, "MailBSImpl -> getSingleMailAddresseeList");

        return new Gson().fromJson(retAddress, MailAddresseeListBD.class);
    }
}
