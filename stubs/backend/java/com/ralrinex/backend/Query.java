// Stand-in for the app's backend (in-memory, for local runs and tests): QUERY filtering, ordering and paging.
package com.ralrinex.backend;

import static com.ralrinex.backend.BackendServer.fail;

import com.google.gson.*;
import java.util.*;
import java.util.function.Function;

/** Applies a QUERY {"where", "order", "skip", "limit"} to documents; "fields" is left to the caller. */
final class Query {
    /** Filters, then orders, then pages {@code docs}; {@code view} picks the part of a document that is matched and sorted. */
    static List<JsonObject> run(JsonObject q, List<JsonObject> docs, Function<JsonObject, JsonObject> view) {
        JsonObject where = where(q.get("where"));
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject d : docs) {
            if (matches(view.apply(d), where)) out.add(d);
        }
        Comparator<JsonObject> order = (a, b) -> 0;
        JsonElement keys = q.get("order");
        if (keys != null && !keys.isJsonNull()) {
            if (!keys.isJsonArray()) throw fail(400, "\"order\" must be an array");
            for (JsonElement k : keys.getAsJsonArray()) {
                order = order.thenComparing(sortKey(k, view));
            }
        }
        out.sort(order);
        long skip = number(q, "skip", 0), limit = number(q, "limit", Integer.MAX_VALUE);
        int from = (int) Math.min(skip, out.size()), to = (int) Math.min(skip + limit, out.size());
        return new ArrayList<>(out.subList(from, to));
    }

    /** The value at a dotted path ("a.b.c") inside {@code doc}, or null when any step is missing. */
    static JsonElement get(JsonObject doc, String path) {
        JsonElement e = doc;
        for (String step : path.split("\\.")) {
            if (e == null || !e.isJsonObject()) return null;
            e = e.getAsJsonObject().get(step);
        }
        return e == null || e.isJsonNull() ? null : e;
    }

    private static JsonObject where(JsonElement w) {
        if (w == null || w.isJsonNull() || w.isJsonPrimitive() && w.getAsString().trim().isEmpty()) return new JsonObject();
        if (w.isJsonPrimitive()) {
            try {
                w = new JsonParser().parse(w.getAsString()); // lenient: unquoted keys, 'single' quotes
            } catch (JsonParseException e) {
                throw fail(400, "cannot parse \"where\": " + e.getMessage());
            }
        }
        if (!w.isJsonObject()) throw fail(400, "\"where\" must be an object");
        return w.getAsJsonObject();
    }

    private static boolean matches(JsonObject doc, JsonObject where) {
        for (Map.Entry<String, JsonElement> c : where.entrySet()) {
            if (!test(get(doc, c.getKey()), c.getValue())) return false;
        }
        return true;
    }

    /** One condition: {"$in": [..]} and/or {"$nin": [..]}, otherwise equality. {@code v} is null when missing. */
    private static boolean test(JsonElement v, JsonElement cond) {
        if (!cond.isJsonObject() || cond.getAsJsonObject().entrySet().stream().noneMatch(o -> o.getKey().startsWith("$"))) {
            return same(v, cond);
        }
        for (Map.Entry<String, JsonElement> op : cond.getAsJsonObject().entrySet()) {
            boolean in = op.getKey().equals("$in");
            if (!in && !op.getKey().equals("$nin") || !op.getValue().isJsonArray()) throw fail(400, "unsupported: " + op);
            boolean found = false;
            for (JsonElement x : op.getValue().getAsJsonArray()) {
                found |= v != null && same(v, x);
            }
            if (found != in) return false;
        }
        return true;
    }

    /** Equality where numbers compare numerically; a null {@code a} (missing) equals only JSON null. */
    private static boolean same(JsonElement a, JsonElement b) {
        if (a == null || b.isJsonNull()) return a == null && b.isJsonNull();
        if (isNumber(a) && isNumber(b)) return a.getAsBigDecimal().compareTo(b.getAsBigDecimal()) == 0;
        return a.equals(b);
    }

    private static boolean isNumber(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    private static Comparator<JsonObject> sortKey(JsonElement key, Function<JsonObject, JsonObject> view) {
        JsonElement f = key.isJsonObject() ? key.getAsJsonObject().get("field") : null;
        JsonElement d = key.isJsonObject() ? key.getAsJsonObject().get("direction") : null;
        if (f == null || !f.isJsonPrimitive()) throw fail(400, "each \"order\" entry needs a \"field\"");
        String field = f.getAsString();
        boolean desc = d != null && !d.isJsonNull() && d.getAsString().equalsIgnoreCase("DESC");
        return (x, y) -> {
            JsonElement a = get(view.apply(x), field), b = get(view.apply(y), field);
            if (a == null || b == null) return a == b ? 0 : a == null ? 1 : -1; // missing values go last either way
            int c = compare(a, b);
            return desc ? -c : c;
        };
    }

    /** Numbers numerically, strings lexicographically; mixed kinds order numbers, strings, then the rest. */
    private static int compare(JsonElement a, JsonElement b) {
        int ka = kind(a), kb = kind(b);
        if (ka != kb) return Integer.compare(ka, kb);
        return ka == 0 ? a.getAsBigDecimal().compareTo(b.getAsBigDecimal())
                : ka == 1 ? a.getAsString().compareTo(b.getAsString()) : a.toString().compareTo(b.toString());
    }

    private static int kind(JsonElement e) {
        return isNumber(e) ? 0 : e.isJsonPrimitive() && ((JsonPrimitive) e).isString() ? 1 : 2;
    }

    private static long number(JsonObject q, String key, long dflt) {
        JsonElement e = q.get(key);
        if (e == null || e.isJsonNull()) return dflt;
        long n = e.getAsLong();
        if (n < 0) throw fail(400, "\"" + key + "\" must not be negative");
        return n;
    }

    /** Keeps only the listed top-level keys of {@code custom}. */
    static JsonObject project(JsonObject custom, JsonArray fields) {
        JsonObject out = new JsonObject();
        for (JsonElement f : fields) {
            JsonElement v = custom.get(f.getAsString());
            if (v != null) out.add(f.getAsString(), v);
        }
        return out;
    }
}
