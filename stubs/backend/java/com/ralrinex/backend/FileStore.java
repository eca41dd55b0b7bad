// Stand-in for the app's backend (in-memory, for local runs and tests): file storage tree and a tiny multipart reader.
package com.ralrinex.backend;

import static com.ralrinex.backend.BackendServer.*;

import com.google.gson.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** One tree of files and folders per appId, keyed by path; folder paths end with "/", the root is "/". */
final class FileStore {
    private static final class Node {
        final String owner;
        JsonObject acl = new JsonObject();
        byte[] data; // null for a folder
        long lastModified = System.currentTimeMillis();

        Node(String owner, byte[] data) {
            this.owner = owner;
            this.data = data;
        }
    }

    private final Map<String, TreeMap<String, Node>> apps = new HashMap<>();

    /** Handles {@code method} on {@code path} (starting with "/") in the storage of {@code appId} for user {@code me}. */
    Reply handle(String method, String appId, String path, String me, byte[] body, String contentType) {
        if (appId.isEmpty() || path.contains("//")) throw fail(400, "bad storage path " + path);
        TreeMap<String, Node> tree = apps.computeIfAbsent(appId, k -> {
            Node root = new Node(null, null); // nobody owns the root; every signed-in user may read and write it
            root.acl.addProperty("ALL", "RW");
            return new TreeMap<>(Map.of("/", root));
        });
        switch (method + (path.endsWith("/acl") ? " acl" : path.endsWith("/") ? " folder" : " file")) {
            case "GET acl" -> {
                return new Reply(200, copy(check(tree, resolve(tree, path.substring(0, path.length() - 4)), me, false).acl));
            }
            case "PUT acl" -> {
                Node n = check(tree, resolve(tree, path.substring(0, path.length() - 4)), me, false);
                if (!me.equals(n.owner)) throw fail(403, "only the owner may change this ACL");
                n.acl = acl(parseObject(formJson(body)));
                return new Reply(200, copy(n.acl));
            }
            case "DELETE folder", "DELETE file" -> {
                String key = resolve(tree, path);
                if (key.equals("/")) throw fail(403, "the root folder cannot be deleted");
                check(tree, key, me, true);
                tree.keySet().removeIf(k -> k.equals(key) || key.endsWith("/") && k.startsWith(key)); // a folder goes with everything under it
                return new Reply(200, new JsonObject());
            }
            case "PUT folder" -> {
                mkdirs(tree, path, me);
                return new Reply(201, obj("path", path));
            }
            case "GET folder" -> {
                check(tree, path, me, false);
                JsonArray list = new JsonArray();
                for (Map.Entry<String, Node> e : tree.tailMap(path, false).entrySet()) {
                    if (!e.getKey().startsWith(path)) break;
                    String rest = e.getKey().substring(path.length());
                    if (rest.indexOf('/') >= 0 && rest.indexOf('/') < rest.length() - 1) continue; // not a direct child
                    byte[] data = e.getValue().data;
                    list.add(obj("path", e.getKey(), "size", data == null ? 0 : data.length,
                            "type", data == null ? "folder" : "file", "lastModified", e.getValue().lastModified));
                }
                return new Reply(200, obj("objectList", list));
            }
            case "POST file" -> {
                byte[] data = firstFile(body, contentType);
                String dir = path.substring(0, path.lastIndexOf('/') + 1);
                if (tree.containsKey(path + "/")) throw fail(409, "a folder exists at " + path);
                mkdirs(tree, dir, me);
                if (tree.containsKey(path)) {
                    Node f = check(tree, path, me, true);
                    f.data = data;
                    f.lastModified = System.currentTimeMillis();
                } else {
                    check(tree, dir, me, true);
                    tree.put(path, new Node(me, data));
                }
                return new Reply(201, obj("path", path, "size", data.length));
            }
            case "GET file" -> {
                return new Reply(200, null, check(tree, path, me, false).data);
            }
            default -> throw fail(404, "no storage route for " + method + " " + path);
        }
    }

    /** Creates {@code folder} (ending with "/") and missing parents; each new one needs write access to its parent. */
    private static void mkdirs(TreeMap<String, Node> tree, String folder, String me) {
        for (int i = folder.indexOf('/', 1); i > 0; i = folder.indexOf('/', i + 1)) {
            String p = folder.substring(0, i + 1);
            if (tree.containsKey(p)) continue;
            if (tree.containsKey(folder.substring(0, i))) throw fail(409, "a file exists at " + folder.substring(0, i));
            check(tree, folder.substring(0, folder.lastIndexOf('/', i - 1) + 1), me, true);
            tree.put(p, new Node(me, null));
        }
    }

    /** The stored key for {@code path}: itself or, for a path without the final "/", the folder of that name. */
    private static String resolve(TreeMap<String, Node> tree, String path) {
        return tree.containsKey(path) || path.endsWith("/") || !tree.containsKey(path + "/") ? path : path + "/";
    }

    /** The node at {@code path}; 404 if there is none, 403 if {@code me} may not read (or write) it. */
    private static Node check(TreeMap<String, Node> tree, String path, String me, boolean write) {
        Node n = tree.get(path);
        if (n == null) throw fail(404, "nothing stored at " + path);
        if (!allowed(n.owner, n.acl, me, write)) throw fail(403, "you may not " + (write ? "write " : "read ") + path);
        return n;
    }

    /** The content of the first part of a multipart/form-data body whose Content-Disposition has a filename. */
    static byte[] firstFile(byte[] body, String contentType) {
        String boundary = null;
        for (String p : (contentType == null ? "" : contentType).split(";")) {
            if (p.trim().toLowerCase().startsWith("boundary=")) boundary = p.trim().substring(9).replace("\"", "");
        }
        if (boundary == null) throw fail(400, "expected a multipart/form-data body with a boundary");
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int start = pos + delimiter.length - 2, headersEnd = indexOf(body, blank, start);
            if (headersEnd < 0 || start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // the end
            int next = indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1).toLowerCase();
            if (headers.matches("(?s).*content-disposition:[^\r\n]*filename\\*?=.*")) {
                return Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            pos = next + 2;
        }
        throw fail(400, "the multipart body has no file part");
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
