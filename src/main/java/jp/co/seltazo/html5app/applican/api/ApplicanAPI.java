/*
 * Base for objects that expose native operations to the web page. execute finds the method on the
 * concrete subclass whose ApplicanMethod annotation matches the action name and calls it
 * reflectively with the params and callback id. The callback helpers build
 * applican._successCallback or applican._failCallback calls and pass them to the activity, which
 * is held only weakly, so once it is gone they are dropped without error.
 */
package jp.co.seltazo.html5app.applican.api;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Locale;

import jp.co.seltazo.html5app.WebActivity;
import jp.co.seltazo.html5app.applican.api.annotation.ApplicanMethod;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApplicanAPI{
	private final boolean DEBUG = false;
    private static final String TAG = ApplicanAPI.class.getSimpleName();
    private final WeakReference<WebActivity> web;

    public ApplicanAPI(WebActivity web) {
        this.web = new WeakReference<WebActivity>(web);
    }

    protected WebActivity getWebActivity() {
        return web.get();
    }

    protected synchronized boolean checkCaller() {
        StackTraceElement[] e = Thread.currentThread().getStackTrace();
        for(StackTraceElement elem : e) {
            try {
                Class.forName(elem.getClassName());
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
    }
        return false;
    }

    /**
     * Matching ignores case and looks only at methods declared directly on the runtime class, not
     * inherited ones; a matching method must accept (JSONObject, Integer). If nothing matches, no
     * callback is sent; if invocation throws, the error is logged and the search continues.
     */
    public final void execute(final String action, final JSONObject params, final Integer callbackId) {
		for(Method method : this.getClass().getDeclaredMethods()){
			ApplicanMethod applicanMethod = method.getAnnotation(ApplicanMethod.class);
			if(applicanMethod != null && action.equalsIgnoreCase(applicanMethod.value())) {
				try {
					method.invoke(this, params, callbackId);
					return;
				} catch (InvocationTargetException e) {
					errorLog(e.toString());
				} catch (IllegalAccessException e) {
					errorLog(e.toString());
				}
			}
		}
	}

    /**
     * Makes text usable inside a single-quoted JavaScript string. Backslashes are doubled first so
     * those added later are not doubled again, and "\r\n" is replaced before lone "\r" and "\n" so
     * a Windows line break becomes one \n rather than two; e.g. it's followed by CRLF becomes
     * it\'s\n.
     */
    private static String escape(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r\n", "\\n")
                .replace("\r", "\\n")
                .replace("\n", "\\n");
    }

    protected void sendJS(final String js) {
    	WebActivity w = web.get();
        // With no activity left, the script is discarded rather than queued.
        if(w == null) return;
        w.sendJS(js);
    }

	protected void sendSuccessCallback(final int callbackId) {
		sendSuccessCallback(callbackId, null, false);
	}

	protected void sendSuccessCallback(final int callbackId, final String value) {
		sendSuccessCallback(callbackId, value, false);
	}

	/**
	 * With literal set the value is escaped and quoted, so id 3 and a'b give
	 * applican._successCallback(3,'a\'b'); otherwise it is inserted as raw JavaScript such as a
	 * JSON object, and a null value leaves only the id.
	 */
	protected void sendSuccessCallback(final int callbackId, final String value, boolean literal) {
        StringBuilder builder = new StringBuilder("applican._successCallback(");
        builder.append(callbackId);
        if(value != null) {
            builder.append(",");
            if(literal) {
                builder.append(String.format(Locale.getDefault(),"'%s'", escape(value)));
            } else {
                builder.append(value);
            }
        }
        builder.append(")");
        this.sendJS(builder.toString());
	}

	protected void sendFailCallback(final int callbackId) {
		sendFailCallback(callbackId, null, false);
	}

    protected void sendFailCallback(final int callbackId, final int code) {
        sendFailCallback(callbackId, code, null);
    }

    /**
     * Wraps the code and optional message in a JSON object, so code 2 with message "x" sends
     * applican._failCallback with the id and an object holding code 2 and message "x"; a null
     * message omits that key.
     */
    protected void sendFailCallback(final int callbackId, final int code, String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("code",code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(message != null) {
            try {
                error.put("message",message);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        this.sendFailCallback(callbackId,error);
    }

    private void sendFailCallback(final int callbackId, final JSONObject value){
        this.sendFailCallback(callbackId,value.toString(),false);
    }

	protected void sendFailCallback(final int callbackId, final String value) {
        sendFailCallback(callbackId, value, false);
    }

    protected void sendFailCallback(final int callbackId, final String value, boolean literal) {
        StringBuilder builder = new StringBuilder("applican._failCallback(");
        builder.append(callbackId);
        if(value != null) {
            builder.append(",");
            if(literal) {
                builder.append(String.format(Locale.getDefault(),"'%s'", escape(value)));
            } else {
                builder.append(value);
            }
        }
        builder.append(")");
        this.sendJS(builder.toString());
    }

	private void errorLog(final String msg) {
	}
}
