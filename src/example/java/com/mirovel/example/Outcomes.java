package com.mirovel.example;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Records what the SDK tells a handler, as "method" or "method[args]", for any handler interface.
 */
public final class Outcomes implements InvocationHandler {

    public final List<String> calls = new ArrayList<>();

    private boolean retry;

    private int read;

    public <T> T as(final Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, this));
    }

    @Override
    public Object invoke(final Object proxy, final Method method, final Object[] args) {
        switch (method.getName()) {
            case "isRetry":
                return retry;
            case "setRetry":
                retry = (Boolean) args[0];
                return null;
            case "toString":
                return calls.toString();
            default:
                calls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                return null;
        }
    }

    // Waits for the next outcome not yet returned, and returns it.
    public String next() {
        MirovelExample.await(() -> calls.size() > read);
        return calls.get(read++);
    }
}
