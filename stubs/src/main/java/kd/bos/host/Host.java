/*
 * Stand-in for the host platform's runtime (kd.bos): starts the in-memory platform. reset() empties
 * it, load(file) reads a data file {"entities": {...}, "context": {"user": id, "org": id},
 * "rows": {"entity": [{...}]}}, and login(user, org) sets the current request's user and org.
 */
package kd.bos.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;


import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public final class Host {
    private static int pages;
    private static String lastCancelMessage;

    private Host() {
    }

    public static void reset() {
        pages = 0;
        lastCancelMessage = null;
        Store.reset();
        Schemas.reset();
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache().clear();
        RequestContext.set(new RequestContext(0L, 0L));
    }

    /** Loads a data file from the file system, or from the classpath when no such file exists. */
    public static void load(String file) throws IOException {
        InputStream in = new File(file).exists() ? new FileInputStream(file)
                : Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
        if (in == null) {
            throw new IOException("No data file " + file);
        }
        JSONObject data;
        try {
            data = JSON.parseObject(Resources.read(in));
        } finally {
            in.close();
        }
        if (data.getJSONObject("entities") != null) {
            Schemas.addAll(data.getJSONObject("entities"));
        }
        JSONObject rows = data.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                JSONArray list = rows.getJSONArray(entity);
                for (int i = 0; i < list.size(); i++) {
                    Store.insert(Schemas.get(entity), list.getJSONObject(i));
                }
            }
        }
        JSONObject context = data.getJSONObject("context");
        if (context != null) {
            login(context.getLongValue("user"), context.getLongValue("org"));
        }
    }

    public static void login(long userId, long orgId) {
        RequestContext.set(new RequestContext(userId, orgId));
    }

    static synchronized String nextPageId() {
        return "page" + (++pages);
    }

    /** The message of the latest open that preOpenForm cancelled. */
    public static String lastCancelMessage() {
        return lastCancelMessage;
    }

    /** Builds the view and its plug-ins without running any event; null when no form part is found. */
    public static HostView create(FormShowParameter parameter) {
        return create(parameter, null);
    }

    static HostView create(FormShowParameter parameter, HostView parent) {
        Object[] part = Forms.resolve(parameter);
        if (part == null) {
            return null;
        }
        if (parameter.getPageId() == null) {
            parameter.setPageId(nextPageId());
        }
        if (parameter.getAppId() == null) {
            parameter.setAppId(Forms.app(parameter.getFormId()));
        }
        return new HostView(parameter, (String) part[0], (JSONObject) part[1], parent);
    }

    /**
     * Opens a form: preOpenForm (a cancel, or an exception in it, gives null and keeps its message), then
     * the rest of the opening.
     */
    public static HostView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    static HostView open(FormShowParameter parameter, HostView parent) {
        HostView view = create(parameter, parent);
        if (view == null) {
            return null;
        }
        PreOpenFormEventArgs args = new PreOpenFormEventArgs(parameter);
        boolean passed = view.call(() -> {
            view.fire(plugin -> plugin.preOpenForm(args));
            return true;
        }, false);
        if (!passed || args.isCancel()) {
            lastCancelMessage = passed ? args.getCancelMessage() : view.getMessages().get(view.getMessages().size() - 1);
            if (parent != null) {
                parent.showMessage(lastCancelMessage);
            }
            return null;
        }
        view.load();
        return view;
    }
}
