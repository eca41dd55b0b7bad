/*
 * Runs notification and file-system calls between RalrinexBatch.start and KRestClient.endBatch.
 * Each returns null at once, and the notification reaches the backend only after requestAsync
 * sends the batch. Afterwards the root lists docs, created in the batch, while old, deleted in it,
 * is gone.
 */
package com.ralrinex.org.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsatix.apphunter.AppTestBase;
import com.ralrinex.org.KRestClient;
import com.ralrinex.org.RalrinexListener;
import com.ralrinex.org.RalrinexPermissions;
import com.ralrinex.org.files.RalrinexFileObject;
import com.ralrinex.org.files.RalrinexFileSystem;
import com.ralrinex.org.notifications.RalrinexNotifications;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RalrinexBatchTest extends AppTestBase {

	/**
	 * In batch mode the folder, ACL, delete and send calls return null. The send is applied with
	 * the batch; the file calls, which the files' comments say still run, must not spoil it.
	 */
	@Test
	public void callsInABatchReturnNullAndTakeEffect() {
		String ann = signUp("100", "Ann Smith");
		RalrinexFileSystem.createFolder("old");
		RalrinexBatch.start();
		try {
			assertNull(RalrinexNotifications.send("hello", new ArrayList<String>(List.of(ann))));
			assertNull(RalrinexFileSystem.createFolder("docs"));
			assertNull(RalrinexFileSystem.readFolder("/"));
			assertNull(RalrinexFileSystem.delete("old"));
			assertNull(RalrinexFileSystem.getACL("docs"));
			assertNull(RalrinexFileSystem.replaceACL(new RalrinexPermissions(), "docs"));
			assertTrue(backend.notifications().isEmpty());
			await((RalrinexListener<String> l) -> RalrinexBatch.requestAsync(l));
		} finally {
			// endBatch sits in finally, so batch mode is switched off even when an assertion
			// inside fails.
			KRestClient.endBatch();
		}
		assertEquals("hello", backend.notifications().get(0).get("bodyMessage").getAsString());
		// Only /docs/ is listed: old, created before start, was removed by the delete queued in
		// the batch.
		assertEquals(List.of("/docs/"), RalrinexFileSystem.readFolder("/").getResult().stream()
				.map(RalrinexFileObject::getPath).collect(Collectors.toList()));
	}
}
