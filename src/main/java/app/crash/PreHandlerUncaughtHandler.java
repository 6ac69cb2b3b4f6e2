/*
 * Coroutine exception handler that, on API levels 26 and 27 only, forwards each exception to the
 * handler returned by Thread's static getUncaughtExceptionPreHandler, found by reflection. The
 * reflective lookup runs once and its outcome, a Method or null, is cached in preHandler; later
 * calls reuse it.
 */
package app.crash;

import android.os.Build;

import coroutines.AbstractCoroutineContextElement;
import coroutines.CoroutineContext;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import app.dispatch.CoroutineExceptionHandler;

public final class PreHandlerUncaughtHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {
    // Holds this until the lookup has run, then the found method or null.
    private volatile Object preHandler = this;
	
    public PreHandlerUncaughtHandler() {
        super(CoroutineExceptionHandler.Key);
    }

    private final Method getPreHandler() {
        Method method;
        Object getPreHandler = this.preHandler;
        if (getPreHandler != this) {
            return (Method) getPreHandler;
        }
        try {
            method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler", new Class[0]);
            // A method that is not both public and static counts as absent, because it is invoked
            // below with a null receiver.
            method = !Modifier.isPublic(method.getModifiers()) ? null : !Modifier.isStatic(method.getModifiers()) ? null : method;
        } catch (Throwable th) {
            // Any reflection failure, such as the method not existing, caches null, so later calls
            // skip the lookup and do nothing.
            method = null;
        }
        this.preHandler = method;
        return method;
    }

    @Override
    public void handleException(CoroutineContext context, Throwable throwable) throws IllegalAccessException, InvocationTargetException {
        // SDK_INT must be in [26, 28); on any other level the exception is not forwarded anywhere
        // here.
        if ((26 <= Build.VERSION.SDK_INT) && (Build.VERSION.SDK_INT < 28)) {
            Object preHandler = null;
            Method handler = this.getPreHandler();
            Object result = null;
            if (handler != null) {
				result = handler.invoke(null, new Object[0]);
			}

            // A null or non-handler return value leaves preHandler null, so nothing is called.
            if (result instanceof Thread.UncaughtExceptionHandler) {
                preHandler = (Thread.UncaughtExceptionHandler) result;
            }

            if (preHandler != null) {
                Thread localThread = Thread.currentThread();
                ((Thread.UncaughtExceptionHandler) preHandler).uncaughtException(localThread, throwable);
            }
        }
    }

}
