package info.emm.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.Engine;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RtmpClientMgrTest {
	private final Sdk.Calls calls = new Sdk.Calls();

	@Before
	public void setUp() {
		Sdk.reset();
	}

	@Test
	public void initIsRefusedByTheLicenceAndWritesTheLog() throws Exception {
		RtmpClientMgr mgr = RtmpClientMgr.getInstance();
		assertFalse(mgr.init(calls, Sdk.context(), "any code", "any serial", true));
		assertTrue(Engine.asked.contains("nCheckClientCode(any code, any serial)"));
		boolean refused = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sdk"))
			refused |= item.msg.equals("Wrong code or serial!");
		assertTrue(refused);
		mgr.enterMeeting("127.0.0.1", 1, "me", "m1", 0, false, 0, false, false, null);
		Thread.sleep(100);
		assertEquals(1, Engine.asked.size());
		String log = new String(Files.readAllBytes(new File(Sdk.context().getFilesDir(), EmmLog.LOG_FILE).toPath()), "UTF-8");
		assertTrue(log.contains("enterMeeting 127.0.0.1 m1"));
	}
}
