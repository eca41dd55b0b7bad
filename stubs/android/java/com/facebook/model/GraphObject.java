// Stand-in for the Facebook Android SDK 3.x (com.facebook.model): there is no Facebook sign-in
// service on this machine, so Graph results are built locally from JSON.
package com.facebook.model;

import org.json.JSONObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/** A Graph API object backed by a JSONObject. */
public interface GraphObject {

    /** The backing JSON object. */
    JSONObject getInnerJSONObject();

    /** The JSON value of the property, or null when it is absent or JSON null. */
    Object getProperty(String propertyName);

    /** Creates typed views over JSON objects. */
    final class Factory {

        private Factory() {
        }

        /** A view of type graphObjectClass (GraphObject or a sub-interface) over json. */
        public static <T extends GraphObject> T create(JSONObject json, Class<T> graphObjectClass) {
            final JSONObject inner = json == null ? new JSONObject() : json;
            InvocationHandler handler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        if (name.equals("equals")) {
                            return proxy == args[0];
                        } else if (name.equals("hashCode")) {
                            return System.identityHashCode(proxy);
                        }
                        return "GraphObject" + inner;
                    }
                    if (name.equals("getInnerJSONObject")) {
                        return inner;
                    } else if (name.equals("getProperty")) {
                        return property(inner, (String) args[0]);
                    }
                    // Only the five getters listed in keyOf that return String are served, and
                    // every other method throws; the SDK's proxy instead maps any getX or setX
                    // method to a snake_case key and converts values to the declared return type.
                    String key = keyOf(name);
                    if (key == null || method.getReturnType() != String.class) {
                        throw new UnsupportedOperationException(name);
                    }
                    Object value = property(inner, key);
                    return value == null ? null : value.toString();
                }
            };
            Object proxy = Proxy.newProxyInstance(graphObjectClass.getClassLoader(),
                    new Class<?>[] {graphObjectClass}, handler);
            return graphObjectClass.cast(proxy);
        }

        private static Object property(JSONObject json, String key) {
            Object value = json.opt(key);
            return value == JSONObject.NULL ? null : value;
        }

        private static String keyOf(String getter) {
            if (getter.equals("getId")) {
                return "id";
            } else if (getter.equals("getName")) {
                return "name";
            } else if (getter.equals("getFirstName")) {
                return "first_name";
            } else if (getter.equals("getLastName")) {
                return "last_name";
            } else if (getter.equals("getBirthday")) {
                return "birthday";
            }
            return null;
        }
    }
}
