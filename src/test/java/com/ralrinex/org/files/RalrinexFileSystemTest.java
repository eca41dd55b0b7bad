/*
 * Exercises RalrinexFileSystem against AppTestBase's backend: folders, uploads, downloads,
 * deletes, ACLs, how each call completes a path, and error results. Sync calls return a result
 * read through getResult or getErrorResult. The Async ones report to a RalrinexListener that await
 * and awaitError wait on, while downloadAsync waits by hand. Files come from localFile in the
 * app's files dir and are read back with text, which closes the stream.
 */
package com.ralrinex.org.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evsatix.apphunter.AppTestBase;
import com.ralrinex.org.Ralrinex;
import com.ralrinex.org.RalrinexError;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexPermissions;
import com.ralrinex.org.RalrinexPermissions.AccessType;
import com.ralrinex.org.RalrinexPermissions.PermissionType;
import com.ralrinex.org.RalrinexResponse;
import com.ralrinex.org.RalrinexResult;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

public class RalrinexFileSystemTest extends AppTestBase {

	@Test
	public void foldersAreCreatedAndListed() {
		signUp("100", "Ann Smith");
		// A relative path is accepted: "docs" is listed below as /docs/, and the Async call then
		// nests sub under it using a leading slash.
		assertEquals("OK", RalrinexFileSystem.createFolder("docs").getResult());
		await((RalrinexListener<String> l) -> RalrinexFileSystem.createFolderAsync("/docs/sub", l));

		// The root lists only its direct children, so /docs/sub/ shows under docs and not here.
		assertEquals(List.of("/docs/"), paths(await((RalrinexListener<ArrayList<RalrinexFileObject>> l) -> RalrinexFileSystem
				.readFolderAsync("/", l))));
		ArrayList<RalrinexFileObject> docs = RalrinexFileSystem.readFolder("docs").getResult();
		assertEquals(List.of("/docs/sub/"), paths(docs));
		// Folders carry type "folder" and a trailing slash in their path.
		assertEquals("folder", docs.get(0).getType());
	}

	@Test
	public void filesAreUploadedDownloadedAndDeleted() throws Exception {
		signUp("100", "Ann Smith");
		assertEquals("OK", RalrinexFileSystem.uploadFile(localFile("a.txt", "hello"), "docs").getResult());
		File b = localFile("b.txt", "hi");
		// The target folder may be given with or without slashes: "docs" and "/docs/" reach the
		// same folder, as the listing shows.
		await((RalrinexListener<String> l) -> RalrinexFileSystem.uploadFileAsync(b, "/docs/", l));

		// on a phone set to Turkish, too
		Locale locale = Locale.getDefault();
		// The Turkish locale is where case changes of "i" and "I" differ from English, so a
		// listing that changed case by the default locale would differ here.
		Locale.setDefault(new Locale("tr", "TR"));
		ArrayList<RalrinexFileObject> listed = RalrinexFileSystem.readFolder("/docs/").getResult();
		Locale.setDefault(locale);
		assertEquals(List.of("/docs/a.txt", "/docs/b.txt"), paths(listed));
		assertEquals("file", listed.get(0).getType());
		// Size is in bytes: "hello" is 5.
		assertEquals(5, listed.get(0).getSize());
		assertEquals("hello", text(RalrinexFileSystem.downloadFile("docs/a.txt").getResult()));
		// downloadAsync returns an Object, the stream on success, hence the cast.
		assertEquals("hi", text((InputStream) downloadAsync("/docs/b.txt")));

		assertEquals("OK", RalrinexFileSystem.delete("docs/a.txt").getResult());
		assertEquals(List.of("/docs/b.txt"), paths(RalrinexFileSystem.readFolder("docs").getResult()));
		// Deleting the folder takes b.txt with it, so the root then lists nothing.
		assertEquals("OK", await((RalrinexListener<String> l) -> RalrinexFileSystem.deleteAsync("docs", l)));
		assertEquals(List.of(), paths(RalrinexFileSystem.readFolder("/").getResult()));
	}

	/**
	 * Names with a space or other characters a URL can't hold as they are work in every call, and
	 * deleting a file leaves a file whose name starts with its name.
	 */
	@Test
	public void namesWithSpacesWorkAndDeleteTakesOneFile() throws Exception {
		signUp("100", "Ann Smith");
		assertEquals("OK", RalrinexFileSystem.createFolder("my folder").getResult());
		// The braces and the ü must be encoded too, like the space in "my folder".
		await((RalrinexListener<String> l) -> RalrinexFileSystem.createFolderAsync("my folder/{ü}", l));
		assertEquals("OK", RalrinexFileSystem.uploadFile(localFile("my notes.txt", "hello"), "my folder").getResult());
		// The .bak file's name begins with "my notes.txt", so it shows that delete removes only
		// the exact name.
		File bak = localFile("my notes.txt.bak", "old");
		await((RalrinexListener<String> l) -> RalrinexFileSystem.uploadFileAsync(bak, "my folder", l));
		assertEquals("hello", text(RalrinexFileSystem.downloadFile("my folder/my notes.txt").getResult()));

		assertEquals("OK", RalrinexFileSystem.delete("my folder/my notes.txt").getResult());
		assertEquals(List.of("/my folder/my notes.txt.bak", "/my folder/{ü}/"),
				paths(RalrinexFileSystem.readFolder("my folder").getResult()));
	}

	@Test
	public void theOwnerSharesAFileByItsACL() throws Exception {
		String ann = signUp("100", "Ann Smith");
		RalrinexFileSystem.uploadFile(localFile("a.txt", "hello"), "docs");
		signUp("200", "Bob Jones");
		// Bob is signed in now and has no grant yet, so reading Ann's file is refused with 403.
		assertEquals(403, RalrinexFileSystem.downloadFile("docs/a.txt").getErrorResult().getStatusCode());

		signIn("100");
		RalrinexPermissions acl = new RalrinexPermissions();
		// A null user list with PermissionType.ALL grants READ to everyone, and toJSON of the
		// returned ACL holds it under "ALL".
		acl.setUserPermissions(AccessType.READ, PermissionType.ALL, null);
		assertEquals("READ", RalrinexFileSystem.replaceACL(acl, "/docs/a.txt").getResult().toJSON().optString("ALL"));

		signIn("200");
		assertEquals("hello", text(RalrinexFileSystem.downloadFile("/docs/a.txt").getResult()));
		// With READ granted to all, Bob can read the ACL as well as the file.
		RalrinexPermissions read = await((RalrinexListener<RalrinexPermissions> l) -> RalrinexFileSystem
				.getACLAsync("docs/a.txt", l));
		assertEquals("READ", read.toJSON().optString("ALL"));
		// Bob holds only READ, so his attempt to replace the ACL, here to give Ann RW, is refused
		// with 403.
		acl.setUserPermissions(AccessType.RW, PermissionType.ALL, List.of(ann));
		assertEquals(403, awaitError((RalrinexListener<RalrinexPermissions> l) -> RalrinexFileSystem.replaceACLAsync(acl,
				"docs/a.txt/", l)).getStatusCode());
	}

	/**
	 * The path rules: folders get a leading and a trailing slash, a blank or missing upload path is
	 * the root, "/acl" follows the path with one slash, and delete keeps the path as given.
	 */
	@Test
	public void pathsAreCompletedAsEachCallNeeds() throws Exception {
		signUp("100", "Ann Smith");
		// createFolder("a/b") makes both levels: a is listed at the root and b inside it.
		RalrinexFileSystem.createFolder("a/b");
		RalrinexFileSystem.uploadFile(localFile("x.txt", "x"), "  ");
		RalrinexFileSystem.uploadFile(localFile("y.txt", "y"), null);
		assertEquals(List.of("/a/", "/x.txt", "/y.txt"), paths(RalrinexFileSystem.readFolder("/").getResult()));
		assertEquals(List.of("/a/b/"), paths(RalrinexFileSystem.readFolder("/a").getResult()));

		RalrinexPermissions acl = new RalrinexPermissions();
		acl.setUserPermissions(AccessType.RW, PermissionType.ALL, null);
		// The ACL set through "a/" is read back through "/a", so both forms reach the same folder.
		assertFalse(RalrinexFileSystem.replaceACL(acl, "a/").hasError());
		assertEquals("RW", RalrinexFileSystem.getACL("/a").getResult().toJSON().optString("ALL"));
		assertEquals("RW", RalrinexFileSystem.getACL("/").getResult().toJSON().optString("ALL"));

		// delete keeps the path as given, so "x.txt/" names no existing folder and gets 404, while
		// "x.txt" removes the file and "/a/b/" removes b but leaves a.
		assertEquals(404, RalrinexFileSystem.delete("x.txt/").getErrorResult().getStatusCode());
		assertFalse(RalrinexFileSystem.delete("x.txt").hasError());
		assertFalse(RalrinexFileSystem.delete("/a/b/").hasError());
		assertEquals(List.of("/a/", "/y.txt"), paths(RalrinexFileSystem.readFolder("/").getResult()));
	}

	/**
	 * A backend error answer becomes an error result with the backend's status; a file without a
	 * name fails before any request.
	 */
	@Test
	public void failuresCarryTheBackendStatus() throws Exception {
		signUp("100", "Ann Smith");
		// readFolder and getACL on a missing path give 404; deleting the root is refused with 403.
		assertEquals(404, RalrinexFileSystem.readFolder("nowhere").getErrorResult().getStatusCode());
		assertEquals(404, RalrinexFileSystem.getACL("nowhere").getErrorResult().getStatusCode());
		assertEquals(403, RalrinexFileSystem.delete("/").getErrorResult().getStatusCode());
		RalrinexError missing = RalrinexFileSystem.downloadFile("nowhere.txt").getErrorResult();
		assertEquals(404, missing.getStatusCode());
		// The backend's message is also the assertion's failure text, so a mismatch shows what the
		// backend said.
		assertTrue(missing.getMessage(), missing.getMessage().contains("nothing stored at /nowhere.txt"));
		RalrinexError missingAsync = (RalrinexError) downloadAsync("nowhere.txt");
		assertEquals(404, missingAsync.getStatusCode());
		assertEquals(missing.getMessage(), missingAsync.getMessage());

		// new File("") has an empty name, so the upload fails before any request. The Async form
		// reports this with status -1, the same status createFolderAsync("100%") gets.
		assertEquals("No file name", RalrinexFileSystem.uploadFile(new File(""), "/").getErrorResult().getMessage());
		assertEquals(-1, awaitError((RalrinexListener<String> l) -> RalrinexFileSystem.uploadFileAsync(new File(""), "/", l))
				.getStatusCode());
		assertEquals(-1, awaitError((RalrinexListener<String> l) -> RalrinexFileSystem.createFolderAsync("100%", l))
				.getStatusCode());

		Ralrinex.setUserSession(null, null);
		// With the session cleared, every call, sync or Async, gets 401 from the backend.
		assertEquals(401, RalrinexFileSystem.createFolder("docs").getErrorResult().getStatusCode());
		assertEquals(401, RalrinexFileSystem.uploadFile(localFile("a.txt", "a"), "/").getErrorResult().getStatusCode());
		assertEquals(401, awaitError((RalrinexListener<ArrayList<RalrinexFileObject>> l) -> RalrinexFileSystem
				.readFolderAsync("/", l)).getStatusCode());
		assertEquals(401, RalrinexFileSystem.replaceACL(new RalrinexPermissions(), "/").getErrorResult().getStatusCode());
	}

	/**
	 * Writes content as UTF-8 into the app's files dir, replacing any file of that name, and
	 * returns that file.
	 */
	private File localFile(String name, String content) throws Exception {
		File file = new File(app.getFilesDir(), name);
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Downloads with downloadFileAsync, whose answer comes on the main looper; returns the stream
	 * or the error.
	 */
	private Object downloadAsync(String path) throws Exception {
		// AtomicReference carries the answer from the callback to the test thread that polls it.
		AtomicReference<Object> outcome = new AtomicReference<Object>();
		RalrinexFileSystem.downloadFileAsync(path, new RalrinexListener<InputStream>() {
			@Override
			public void onComplete(RalrinexResponse<InputStream> response) {
				outcome.set(response.getContent());
			}

			@Override
			public void onError(RalrinexError error) {
				outcome.set(error);
			}
		});
		runUntil("the download answers", () -> outcome.get() != null);
		return outcome.get();
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it through try-with-resources, even when reading
	 * fails.
	 */
	private static String text(InputStream in) throws Exception {
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Keeps the list order, so the assertions on paths check order as well.
	 */
	private static List<String> paths(List<RalrinexFileObject> objects) {
		return objects.stream().map(RalrinexFileObject::getPath).collect(Collectors.toList());
	}
}
